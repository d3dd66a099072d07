/*
 * Routes view clicks through one listener class. The kind fixed at construction picks the action,
 * and target must be the screen type that case casts to. Kind 0 asks a backup fragment's host to
 * go back, and 1 restarts biometric authentication on the login activity. Kind 2 deletes the
 * backup folder if it is empty, and any other kind opens OneDrive folder management.
 */
package app.backup;

import android.os.Build;
import android.view.View;

import com.zenvaria.codeguard.AccountActivity;
import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.LocalStorageFragment;
import com.zenvaria.codeguard.CgLoginActivity;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SyncHandler;

import java.io.File;

import util.AppUtils;

public final class ClickRouter implements View.OnClickListener {

    public final int kind;
    public final Object target;

    /**
     * The receiver comes first and the code second. A target of the wrong type is not caught here;
     * it throws ClassCastException when the view is clicked.
     */
    public ClickRouter(Object receiver, int code) {
        this.kind = code;
        this.target = receiver;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                BackupFragment.BackupHost listener = ((BackupFragment) target).host;
                // Does nothing when the fragment has no host.
                if (listener != null) listener.onBackRequested();
                break;
            case 1:
                CgLoginActivity activity = (CgLoginActivity) target;
                boolean flag = CgLoginActivity.themePromptShown;
                // Stopping and then starting again replaces any running prompt with a fresh one.
                // This happens only on API 23 and up, and only while a biometric callback is set.
                if (Build.VERSION.SDK_INT >= 23 && activity.biometricCallback != null) {
                    activity.stopBiometricAuth();
                    activity.startBiometricAuth();
                }
                break;
            case 2:
                LocalStorageFragment fragment = (LocalStorageFragment) target;
                File folder = AppUtils.getBackupDirectory();
                // A null backup directory makes the click do nothing.
                if (folder != null) {
                    // File.listFiles returns null when the path is not a readable directory; that
                    // case is reported with the same text as a failed delete.
                    if (folder.listFiles() == null) {
                        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_could_not_be_deleted));
                        break;
                    }
                    if (folder.listFiles().length > 0) {
                        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_is_not_empty));
                    } else {
                        // File.delete removes only an empty directory, which is why emptiness is
                        // checked first. On success the fragment refreshes and the method returns,
                        // skipping the failure message below.
                        if (folder.delete()) {
                            AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_successfully_deleted));
                            fragment.refresh();
                            return;
                        }
                        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_could_not_be_deleted));
                    }
                }
                break;
            default:
                // Opening manage folders for OneDrive needs the activity's listener; when it is
                // null nothing happens.
                AccountActivity.OneDriveListener oneDriveListener = ((AccountActivity) target).listener;
                if (oneDriveListener != null) oneDriveListener.openManageFolders(SyncHandler.DriveType.OneDrive);
                break;
        }
    }
}
