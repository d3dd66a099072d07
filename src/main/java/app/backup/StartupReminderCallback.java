/*
 * Shows startup reminders on the main screen and reports Google Drive errors. onChanged gets a
 * Result at startup. If the launch intent asks for a password check and the stored last password
 * login is at least 29 days old, it shows a password reminder and stops. Otherwise, when the
 * backup info has items and the last backup reminder is over 30 days old, it may show a backup
 * reminder. Each reminder shown stores the current time, so the next one waits a full interval.
 * onFailure passes a failure's message to the Drive signer's current callback.
 */
package app.backup;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnFailureListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;
import util.AppUtils;

public final class StartupReminderCallback implements OnFailureListener, Observer {
    public final CgMainActivity activity;

    public StartupReminderCallback(CgMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object result) {
        CgMainActivity activity = this.activity;
        Result result2 = (Result) result;
        int requestCode = CgMainActivity.REQUEST_CODE;
        // A null or failed result shows nothing.
        if (result2 != null && result2.success) {
            Intent senderIntent = activity.getIntent();
            if (senderIntent != null && senderIntent.getBooleanExtra("CG_PARAM_CHECK_LAST_PASSWORD_LOGIN", false)) {
                long currentTimestamp = AppUtils.now();
                long lastPasswordUsed = SettingsFragment.getPreferences().getLong("PREF_LAST_PASSWORD_LOGIN_DATE", -1L);
                String settingsPrefs = SettingsFragment.PREFERENCES_NAME;
                // No stored date yet: records now as the baseline and goes on to the backup check
                // without a reminder.
                if (lastPasswordUsed <= -1L) {
                    SettingsFragment.setLastPasswordLoginDate(currentTimestamp);
                } else if (currentTimestamp - lastPasswordUsed >= 2505600000L) { // 29 days
                    SettingsFragment.setLastPasswordLoginDate(currentTimestamp);
                    // 5000 is a custom Snackbar duration in milliseconds.
                    Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.drawer_layout), activity.getString(R.string.password_login_info_remember_login_password), 5000);
                    int argbSnackbarBackground;
                    int argbSnackbarTextColor;
                    // Resources.getColor with a theme exists only from API 23; older versions use
                    // ContextCompat instead.
                    if (Build.VERSION.SDK_INT >= 23) {
                        argbSnackbarBackground = activity.getResources().getColor(R.color.myPasswordReminderBackgroundTint, activity.getTheme());
                        argbSnackbarTextColor = activity.getResources().getColor(R.color.myPasswordReminderTextColor, activity.getTheme());
                    } else {
                        argbSnackbarBackground = ContextCompat.getColor(activity, R.color.myPasswordReminderBackgroundTint);
                        argbSnackbarTextColor = ContextCompat.getColor(activity, R.color.myPasswordReminderTextColor);
                    }
                    ColorStateList bkgSnackbarTint = ColorStateList.valueOf(argbSnackbarBackground);
                    snackbar.getView().setBackgroundTintList(bkgSnackbarTint);
                    ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(argbSnackbarTextColor);
                    snackbar.show();
                    return;
                }
            }
            // value must be a BackupInfo or null. Null, or zero items, skips the backup reminder.
            BackupInfo backupInfo = (BackupInfo) result2.value;
            boolean askForBackup = false;
            if (backupInfo != null && backupInfo.itemCount > 0L) {
                // -1 means no reminder was ever shown, which counts as due.
                long lastBackupInfoTimestamp = SettingsFragment.getPreferences().getLong("PREF_BACKUP_INFO_DATE", -1L);
                // Remind at most once every 30 days.
                askForBackup = lastBackupInfoTimestamp == -1L || AppUtils.now() - lastBackupInfoTimestamp > 2592000000L;
            }
            if (askForBackup) {
                String message;
                // -1 in these dates means unknown. No message is built when the last change is not
                // after the last backup, or when only a backup date is known. Example: a change on
                // day 10, a backup on day 5 and daysSinceBackup of 3 give backup_info_dates with
                // the date text and 3. A daysSinceBackup of 0 gives the generic reminder.
                if (backupInfo.lastChangeDate != -1L) {
                    if (backupInfo.lastBackupDate != -1L) {
                        if (backupInfo.lastChangeDate <= backupInfo.lastBackupDate) {
                            message = "";
                        } else if (backupInfo.daysSinceBackup > 0L) {
                            message = activity.getString(R.string.backup_info_dates, backupInfo.backupDateText, backupInfo.daysSinceBackup);
                        } else {
                            message = activity.getString(R.string.backup_info_remember_to_do_backup);
                        }
                    } else {
                        message = activity.getString(R.string.backup_info_remember_to_do_backup);
                    }
                } else if (backupInfo.lastBackupDate != -1L) {
                    message = "";
                } else {
                    message = activity.getString(R.string.backup_info_remember_to_do_backup);
                }

                // An empty message shows nothing and leaves the stored date alone, so the check
                // runs again at the next startup.
                if (!message.isEmpty()) {
                    Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.drawer_layout), message, 5000);
                    int argbSnackbarBackground;
                    int argbSnackbarTextColor;
                    if (Build.VERSION.SDK_INT >= 23) {
                        argbSnackbarBackground = activity.getResources().getColor(R.color.myBackupReminderBackgroundTint, activity.getTheme());
                        argbSnackbarTextColor = activity.getResources().getColor(R.color.myBackupReminderTextColor, activity.getTheme());
                    } else {
                        argbSnackbarBackground = ContextCompat.getColor(activity, R.color.myBackupReminderBackgroundTint);
                        argbSnackbarTextColor = ContextCompat.getColor(activity, R.color.myBackupReminderTextColor);
                    }
                    ColorStateList bkgSnackbarTint = ColorStateList.valueOf(argbSnackbarBackground);
                    snackbar.getView().setBackgroundTintList(bkgSnackbarTint);
                    ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(argbSnackbarTextColor);
                    snackbar.show();
                    long currentTimestamp = AppUtils.now();
                    // Stored only after a reminder is shown. apply writes to disk in the
                    // background.
                    SettingsFragment.getPreferences().edit().putLong("PREF_BACKUP_INFO_DATE", currentTimestamp).apply();
                }
            }
        }
    }

    @Override
    public void onFailure(Exception exc) {
        // With no signer or no callback, the failure is dropped silently.
        GoogleDriveSigner googleDriveSigner = activity.signInController;
        if (googleDriveSigner != null) {
            String errorMessage = exc.getMessage();
            ResultCallback callback = googleDriveSigner.callback;
            if (callback != null) {
                callback.showError(errorMessage);
            }
        }
    }
}
