package app.backup;

import android.content.DialogInterface;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.ComboListFragment;
import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.LoginAccountListFragment;
import com.zenvaria.codeguard.ManageGoogleDriveFragment;
import com.zenvaria.codeguard.PinCodeDetailsFragment;
import com.zenvaria.codeguard.RestoreFragment;

/**
 * Positive button of the delete (and sign-out / erase) confirmations; kind chooses the branch, and
 * target must be of the matching type or the cast throws.
 */
public final class FragmentDeleteListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;     // 1 = ComboListFragment: delete the marked items and reload
    // 2 = DeleteAllItemsFragment: delete all items, keeping the login
    // 3 = LoginAccountListFragment: delete the marked accounts and reload
    // 4 = ManageGoogleDriveFragment: sign out of Google Drive
    // 5 = PinCodeDetailsFragment: delete the shown PIN code
    // 6 = RestoreFragment: restore erasing the existing entries

    public FragmentDeleteListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CgApplication app = CgApplication.instance;
        switch (kind) {
            case 1: {
                ComboListFragment combo = (ComboListFragment) target;
                // Each marked row is read back by its record key to get the full record, then
                // deleted; a failed delete unmarks the row.
                for (SyncText item : combo.combos) {
                    if (!item.selected) continue;
                    boolean success = false;
                    // total gives the row type: 1 is a PIN entry and 2 an account. Any other value
                    // counts as a failure and unmarks the row.
                    if (item.total == 1) {
                        Result<BackupState> pin = app.getDatabase().getPinEntry(app.cipherSpec, item.endTime);
                        // A failed read or an empty result counts the same as a failed delete.
                        success = pin.success && pin.value != null && app.getDatabase().deletePinEntry(pin.value);
                    } else if (item.total == 2) {
                        Result<SyncItem> account = app.getDatabase().getAccountEntry(app.cipherSpec, item.endTime);
                        success = account.success && account.value != null && app.getDatabase().deleteAccountEntry(account.value);
                    }
                    if (!success) item.selected = false;
                }
                app.enableAllFlags();
                combo.refreshCombos();
                break;
            }
            case 2: {
                DeleteAllItemsFragment deleteAll = (DeleteAllItemsFragment) target;
                // The deletion itself is left to the listener. With no listener, this confirmation
                // does nothing.
                if (deleteAll.listener != null) {
                    deleteAll.listener.onDeleteAllFinished();
                }
                break;
            }
            case 3: {
                LoginAccountListFragment accounts = (LoginAccountListFragment) target;
                for (SyncItem selectedItem : accounts.accounts) {
                    if (!selectedItem.selected) continue;
                    // Rows of this list are already full account records, so no read-back is
                    // needed before the delete.
                    boolean success = app.getDatabase().deleteAccountEntry(selectedItem);
                    if (!success) selectedItem.selected = false;
                }
                // The list is reloaded whether or not every delete succeeded.
                accounts.reloadAccounts();
                break;
            }
            case 4: {
                ManageGoogleDriveFragment drive = (ManageGoogleDriveFragment) target;
                // The fragment itself is passed as the sign-out callback.
                drive.googleService.signOut(drive.requireActivity(), drive);
                break;
            }
            case 5: {
                PinCodeDetailsFragment details = (PinCodeDetailsFragment) target;
                // The listener is told only when the delete reports success.
                Result<BackupState> result = PinCodeDetailsFragment.loadItem(app.cipherSpec, details.recordPrimaryKey);
                if (result.success && result.value != null) {
                    if (app.getDatabase().deletePinEntry(result.value)) {
                        details.notifyResult(-1, details.action, result.value, true);
                    }
                }
                break;
            }
            default: {
                // Every kind outside 1 to 5 is handled as 6, so target must be a RestoreFragment.
                RestoreFragment restore = (RestoreFragment) target;
                // 2 chooses the restore that erases the existing entries.
                restore.startRestore(2);
                break;
            }
        }
    }
}
