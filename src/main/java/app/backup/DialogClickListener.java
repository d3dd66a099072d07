/*
 * Routes a dialog button click to one of several actions chosen by kind, casting owner to the
 * screen type that kind expects, so a mismatched owner fails with ClassCastException only at click
 * time. The which argument is never read; case 3 takes the choice from the dialog's checked list
 * position instead. Depending on kind, a click clears a list selection, deletes records, starts
 * cloud sign-in or sign-out, resets settings, or starts a restore.
 */
package app.backup;

import android.content.DialogInterface;
import android.os.Build;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ComboListFragment;
import com.zenvaria.codeguard.LoginAccountDetailsFragment;
import com.zenvaria.codeguard.LoginAccountListFragment;
import com.zenvaria.codeguard.ManageBackupFilesFragment;
import com.zenvaria.codeguard.AccountActivity;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.RestoreFragment;
import com.zenvaria.codeguard.SettingsFragment;
import com.zenvaria.codeguard.PinCodeListFragment;

import util.AppUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;     // 0 = ComboListFragment.clearSelection()
    // 1 = delete the account entry of LoginAccountDetailsFragment
    // 2 = LoginAccountListFragment.clearSelection()
    // 3 = apply the option checked in the CgMainActivity list dialog
    // 4 = ManageBackupFilesFragment: sign in if needed, else delete selected backups
    // 5 = OneDriveAccountFragment: sign out of OneDrive
    // 6 = PinCodeListFragment (PIN list): delete selected entries and reload
    // 7 = SettingsFragment: reset the stored flag and apply the value
    // 8 = RestoreFragment.startRestore(0)
    public final Object owner;

    @SuppressWarnings("javadoc")
    public DialogClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ComboListFragment comboList = (ComboListFragment) owner;
                comboList.clearSelection();
                break;
            case 1:
                LoginAccountDetailsFragment mLab = (LoginAccountDetailsFragment) owner;
                // The record is re-read by id before deleting. Nothing happens if the query fails
                // or finds no row, and the listener is told only after a successful delete.
                Result<SyncItem> result5 = LoginAccountDetailsFragment.queryRecord(CgApplication.instance.cipherSpec, mLab.recordId);
                if (result5.success) {
                    SyncItem itemToDelete = result5.value;
                    if (itemToDelete != null) {
                        boolean success = CgApplication.instance.getDatabase().deleteAccountEntry(itemToDelete);
                        if (success) mLab.notifyListener(-1, mLab.action, itemToDelete, true);
                    }
                }
                break;
            case 2:
                LoginAccountListFragment accounts = (LoginAccountListFragment) owner;
                accounts.clearSelection();
                break;
            case 3:
                CgMainActivity cgMainActivity = (CgMainActivity) owner;
                ListView listView = ((AlertDialog) dialog).getListView();
                if (listView != null) {
                    // getCheckedItemPosition gives -1 when nothing is checked; that value, and any
                    // position above 1, does nothing.
                    int checkedItemPosition = listView.getCheckedItemPosition();
                    if (checkedItemPosition == 0) {
                        cgMainActivity.showNewPinCodeDetails(true);
                    } else if (checkedItemPosition == 1) {
                        cgMainActivity.showNewLoginAccountDetails(true);
                    }
                }
                break;
            case 4:
                ManageBackupFilesFragment backup = (ManageBackupFilesFragment) owner;
                // Google Drive is checked first: with no client yet, it stores pending action 3,
                // starts sign-in and returns without deleting, even if OneDrive is also checked.
                if (backup.isGoogleDriveChecked()) {
                    if (backup.googleDriveService.client == null) {
                        backup.pendingGoogleAction = 3;
                        backup.googleDriveService.signIn(backup.getActivity(), backup);
                        break;
                    }
                }
                if (backup.isOneDriveChecked() && OneDriveAuthManager.isSupported()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Below API 21 the token check is skipped and deletion goes ahead. On API 21
                    // and up, a null token starts OneDrive sign-in with pending action 3 and skips
                    // deletion.
                    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && backup.oneDriveService.acquireToken() == null) {
                        if (OneDriveAuthManager.isSupported() && sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                            backup.pendingOneDriveAction = 3;
                            backup.oneDriveService.signIn(backup);
                        }
                        break;
                    }
                }
                // Reached only when no sign-in was started above.
                backup.deleteSelectedBackups();
                break;
            case 5:
                AccountActivity accountScreen = (AccountActivity) owner;
                if (accountScreen.account != null && OneDriveAuthManager.isSupported()) {
                    OneDriveAuthManager service = accountScreen.oneDriveAuthManager;
                    if (OneDriveAuthManager.isSupported()) {
                        AppUtils.showMessage(service.activity, R.string.signing_out_one_drive);
                        // State changes before sign-out begins: the pending restore is cleared,
                        // this screen becomes the fragment to notify, and account is set to null,
                        // so account stays null even if sign-out fails.
                        service.clearPendingRestore();
                        service.pendingFragment = accountScreen;
                        accountScreen.account = null;
                        SignOutCallbackAdapter callback = new SignOutCallbackAdapter(service);
                        boolean signOutStarted = true;
                        // When the service is not initialized no request is sent, and the failure
                        // result is reported at once with the not-signed-out message.
                        if (!service.initialized) {
                            signOutStarted = false;
                        } else {
                            service.accountClient.signOut(callback);
                        }
                        if (!signOutStarted) {
                            service.onSignOutResult(false, service.activity.getString(R.string.one_drive_not_signed_out));
                        }
                    }
                }
                break;
            case 6:
                PinCodeListFragment pinList = (PinCodeListFragment) owner;
                for (BackupState selectedItem : pinList.entries) {
                    if (!selectedItem.selected) continue;
                    // An entry whose delete fails is deselected; deleted entries keep their flag.
                    // The filter is reset once, after the loop.
                    boolean success1 = CgApplication.instance.getDatabase().deletePinEntry(selectedItem);
                    if (!success1) selectedItem.selected = false;
                }
                pinList.resetFilter();
                break;
            case 7:
                SettingsFragment settings = (SettingsFragment) owner;
                // Defaults are restored while the listener is switched off, and it is switched
                // back on before the theme check.
                settings.setListenerRegistered(false);
                SettingsFragment.resetToDefaults(false);
                settings.setListenerRegistered(true);
                // Exactly one branch runs: a non-default theme triggers resetTheme, otherwise
                // initPreferences reloads the preferences.
                if (!SettingsFragment.getThemeValue().equals(SettingsFragment.getDefaultTheme())) {
                    SettingsFragment.resetTheme();
                } else {
                    settings.initPreferences();
                }
                break;
            // Kind 8 and every value without its own case arrive here, so owner must then be a
            // RestoreFragment.
            default:
                RestoreFragment wizard = (RestoreFragment) owner;
                wizard.startRestore(0);
        }
    }
}
