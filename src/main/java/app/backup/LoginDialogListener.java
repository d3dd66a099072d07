package app.backup;

import android.content.DialogInterface;
import android.view.View;

import com.zenvaria.codeguard.CgLoginActivity;

// Listen to clicks on the dialog's buttons
public final class LoginDialogListener implements DialogInterface.OnClickListener {
    public final CgLoginActivity activity;
    public final int kind;

    public LoginDialogListener(CgLoginActivity target, int kind) {
        this.kind = kind;
        activity = target;
    }

    @Override
    public final void onClick(DialogInterface ddialog, int which) {
        switch(kind) {
            case 0: {
                // Dialog is dismissed on clicking button
                // Retry forced login
                CgLoginActivity target = this.activity;
                target.passwordField.setText("");
                target.confirmPasswordField.setText("");
                target.passwordField.requestFocus();
                return;
            }
            case 1: {
                // Dialog is dismissed on clicking button
                // Retry forced login
                CgLoginActivity target = this.activity;
                target.confirmPasswordField.setText("");
                target.passwordField.requestFocus();
                return;
            }
            default: {
                // Dialog is dismissed on clicking button
                CgLoginActivity target = this.activity;
                // Clear the fields if the confirmation field is shown, then close the activity.
                if(target.confirmPasswordField.getVisibility() != View.GONE) {
                    target.passwordField.setText("");
                    target.confirmPasswordField.setText("");
                }
                // Call finish()
                target.finish();
            }
        }
    }
}
