/*
 * Handles dialog buttons on the login screen by action code. Action 0 closes the theme prompt and
 * restarts biometric authentication, action 1 clears both password fields and refocuses the first,
 * and any other value clears and focuses the confirmation field only when it is not GONE.
 */
package app.backup;

import android.content.DialogInterface;
import android.view.View;

import com.zenvaria.codeguard.CgLoginActivity;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final CgLoginActivity activity;

    public LoginDialogClickListener(CgLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                activity.themePromptShowing = false;
                // The current authentication is stopped before a new one is started, so the
                // restart begins a fresh attempt.
                activity.stopBiometricAuth();
                activity.startBiometricAuth();
                return;
            case 1:
                activity.passwordField.setText("");
                activity.confirmPasswordField.setText("");
                activity.passwordField.requestFocus();
                return;
            default:
                if (activity.confirmPasswordField.getVisibility() != View.GONE) {
                    activity.confirmPasswordField.setText("");
                    activity.confirmPasswordField.requestFocus();
                }
        }
    }
}
