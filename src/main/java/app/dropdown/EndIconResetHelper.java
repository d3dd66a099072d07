package app.dropdown;

import com.google.android.material.textfield.TextInputLayout;

public class EndIconResetHelper extends EndIconHelper {
    public EndIconResetHelper(TextInputLayout endIconSetter) {
        super(endIconSetter, 0);
    }

    @Override
    public void clearEndIcon() {
        // The click listener, the drawable and the content description are all cleared, so no
        // stale action or announcement is left behind on the field.
        textInputLayout.setEndIconOnClickListener(null);
        textInputLayout.setEndIconDrawable(null);
        textInputLayout.setEndIconContentDescription(null);
    }
}
