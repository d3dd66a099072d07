/*
 * Runs the follow-up work for a dialog choice: a caller builds the listener with a target object
 * and a numeric action type, and onClick casts the target to the class that type expects and calls
 * into it. The button id passed to onClick is never read, so the result depends only on the pair
 * fixed at construction.
 */
package app.backup;

import android.content.DialogInterface;
import android.os.Build;

import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.LoginAccountDetailsFragment;
import com.zenvaria.codeguard.ManageBackupFilesFragment;
import com.zenvaria.codeguard.PinCodeDetailsFragment;
import com.zenvaria.codeguard.RestoreFragment;
import com.zenvaria.codeguard.PinCodeListFragment;
import com.zenvaria.codeguard.SyncHandler;

import java.util.ArrayList;

/**
 * Dialog button handler; the action type selects what is done with the target.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final Object target;
    /**
     * Fixed at construction; together with target it fully decides what onClick does.
     */
    public final int actionType;

    public DialogActionListener(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Each action type decides the runtime class of the target, and a mismatched pair fails
        // with ClassCastException; any value that is not 1 to 7 is treated as a RestoreFragment.
        switch (actionType) {
            case 1:
                DeleteAllItemsFragment deleteFragment = (DeleteAllItemsFragment) target;
                // With no listener set, action 1 does nothing.
                if (deleteFragment.listener != null) {
                    deleteFragment.listener.onDeleteCancelled();
                }
                break;

            case 2:
                ((LoginAccountDetailsFragment) target).finishWithoutSave();
                break;

            case 3:
                ((CgMainActivity) target).finishWithAction(-1, "CG_ACTION_USER_REQUESTED_LOGOFF");
                break;

            case 4:
                ManageBackupFilesFragment backupFilesFragment = (ManageBackupFilesFragment) target;
                ArrayList<DriveFileInfo> dfi = new ArrayList<>();
                // The current file's selected flag is cleared before it is queued, and it is
                // deleted as a one-item list passed to startDeleteTask.
                backupFilesFragment.currentFile.selected = false;
                dfi.add(backupFilesFragment.currentFile);
                backupFilesFragment.startDeleteTask(dfi);
                break;

            case 5:
                SyncHandler syncHandler = ((SyncHandler) target);
                SyncHandler.DriveType currentService = syncHandler.driveType;
                // Only GoogleDrive and OneDrive are acted on; any other drive type has no effect,
                // and a null driveType throws NullPointerException from the enum switch.
                switch (currentService) {
                    case GoogleDrive:
                        // Without a Google client, step 5 is recorded in nextStep before sign-in
                        // starts with the handler as callback; with a client, the pending folder
                        // is loaded at once.
                        if (syncHandler.googleService.client == null) {
                            syncHandler.nextStep = 5;
                            syncHandler.googleService.signIn(syncHandler.getActivity(), syncHandler);
                        } else {
                            syncHandler.loadFolderInfo(syncHandler.pendingFolder);
                        }
                        break;

                    case OneDrive:
                        // If OneDrive auth is unsupported or the device is below Lollipop, nothing
                        // happens.
                        if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A null token means sign-in is requested for step 5; otherwise
                            // signInStep is set to 5 before the pending folder is updated.
                            if (syncHandler.oneDriveService.acquireToken() == null) {
                                syncHandler.requestSignIn(5);
                            } else {
                                syncHandler.signInStep = 5;
                                syncHandler.updateOneDriveFolder(syncHandler.pendingFolder);
                            }
                        }
                        break;
                }
                break;

            case 6:
                ((PinCodeDetailsFragment) target).finishWithoutSaving();
                break;

            case 7:
                ((PinCodeListFragment) target).clearSelection();
                break;

            default:
                ((RestoreFragment) target).startRestore(1);
                break;
        }
    }
}
