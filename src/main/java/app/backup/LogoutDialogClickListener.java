/*
 * Handles dialog buttons on the login screen. Action 0 saves the dark theme, applies it and exits
 * the app. Any other action clears both password fields when the confirmation field is not GONE,
 * then finishes the activity.
 */
package app.backup;

import android.content.DialogInterface;
import android.view.View;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.CgLoginActivity;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;

public final class LogoutDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final CgLoginActivity activity;

    public LogoutDialogClickListener(CgLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                activity.themePromptShowing = false;

                // Store and apply the dark theme
                String themeValue = activity.getString(R.string.pref_theme_dark_value);
                // The dark value from resources is mapped through findThemeValue and saved under
                // the theme key. The theme is then applied to the app before exitApp runs.
                SettingsFragment
                        .getPreferences().edit()
                        .putString(SettingsFragment.getKeyTheme(),
                                SettingsFragment.findThemeValue(CgApplication.getAppContext(), themeValue))
                        .apply();
                SettingsFragment.applyCurrentTheme(CgApplication.getAppContext());

                activity.exitApp();
                return;
            default:
                // The fields are cleared only when the confirmation field is not GONE, but finish
                // runs in either case.
                if (activity.confirmPasswordField.getVisibility() != View.GONE) {
                    activity.passwordField.setText("");
                    activity.confirmPasswordField.setText("");
                }
                activity.finish();
        }
    }
}
