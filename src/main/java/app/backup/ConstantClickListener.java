package app.backup;

import android.view.View;

/**
 * Shared stateless click listener; a click has no effect.
 */
public final class ConstantClickListener implements View.OnClickListener {
    public static final ConstantClickListener INSTANCE = new ConstantClickListener();

    @Override
    public final void onClick(View view) {
    }
}
