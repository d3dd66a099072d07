package app.backup;

import android.content.DialogInterface;
import android.os.Build;
import android.widget.ListView;

import com.zenvaria.codeguard.AccountsFragment;
import com.zenvaria.codeguard.AppSettings;
import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ConfirmFragment;
import com.zenvaria.codeguard.EntryEditor;
import com.zenvaria.codeguard.OneDriveAccountFragment;
import com.zenvaria.codeguard.PinListFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SetupWizard;

import util.AppUtils;

/**
 * One listener class serves several dialogs; the kind code chosen at construction decides which
 * owner type is cast and what the click does.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;     // 0 = ConfirmFragment.confirm()
    // 1 = delete the account entry of EntryEditor
    // 2 = AccountsFragment.refresh()
    // 3 = apply the option checked in the CgMainActivity list dialog
    // 4 = BackupFragment: sign in if needed, else delete selected backups
    // 5 = OneDriveAccountFragment: sign out of OneDrive
    // 6 = PinListFragment: delete selected entries and reload
    // 7 = AppSettings: reset the stored flag and apply the value
    // 8 = SetupWizard.showPage(0)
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
                ConfirmFragment confirm = (ConfirmFragment) owner;
                confirm.confirm();
                break;
            case 1:
                EntryEditor mLab = (EntryEditor) owner;
                // Deletion happens only when the record query succeeds and returns an item, and
                // the listener is told only when the delete reports success.
                Result<SyncItem> result5 = EntryEditor.queryRecord(CgApplication.instance.sqliteDatabase, mLab.recordId);
                if (result5.success) {
                    SyncItem itemToDelete = result5.value;
                    if (itemToDelete != null) {
                        boolean success = CgApplication.instance.getDatabase().deleteAccountEntry(itemToDelete);
                        if (success) mLab.notifyListener(-1, mLab.action, itemToDelete, true);
                    }
                }
                break;
            case 2:
                AccountsFragment accounts = (AccountsFragment) owner;
                accounts.refresh();
                break;
            case 3:
                CgMainActivity cgMainActivity = (CgMainActivity) owner;
                // Only the first two list positions act; no checked item or any other position
                // leaves the dialog without effect.
                ListView listView = ((androidx.appcompat.app.c_2) dialog).e.g;
                if (listView != null) {
                    int checkedItemPosition = listView.getCheckedItemPosition();
                    if (checkedItemPosition == 0) {
                        cgMainActivity.applyFirstOption(true);
                    } else if (checkedItemPosition == 1) {
                        cgMainActivity.applySecondOption(true);
                    }
                }
                break;
            case 4:
                BackupFragment backup = (BackupFragment) owner;
                // A missing Google client triggers sign-in with pending action 3 and stops here,
                // so nothing is deleted until sign-in completes.
                if (backup.isGoogleDriveChecked()) {
                    if (backup.googleDriveService.client == null) {
                        backup.pendingGoogleAction = 3;
                        backup.googleDriveService.signIn(backup.getActivity(), backup);
                        break;
                    }
                }
                if (backup.isOneDriveChecked() && OneDriveService.isSupported()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // On Lollipop and later with no OneDrive account, sign-in is started and the
                    // delete is skipped; below Lollipop the delete goes ahead without signing in.
                    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && backup.oneDriveService.getAccount() == null) {
                        if (OneDriveService.isSupported() && sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                            backup.pendingOneDriveAction = 3;
                            backup.oneDriveService.signIn(backup);
                        }
                        break;
                    }
                }
                backup.deleteSelectedBackups();
                break;
            case 5:
                OneDriveAccountFragment accounts2 = (OneDriveAccountFragment) owner;
                if (accounts2.account != null && OneDriveService.isSupported()) {
                    OneDriveService service = accounts2.oneDriveService;
                    if (OneDriveService.isSupported()) {
                        AppUtils.showToast(service.context, R.string.signing_out_one_drive);
                        service.prepare();
                        service.listener = accounts2;
                        // The account is cleared before sign-out starts, so the fragment sees no
                        // account even if sign-out never runs.
                        service.account = null;
                        SignOutCallback callback = new SignOutCallback(service);
                        boolean signOutStarted = true;
                        if (!service.initialized) {
                            signOutStarted = false;
                        } else {
                            service.client.signOut(callback);
                        }
                        // If the client was never initialized, failure is reported through the
                        // listener at once instead of waiting for a callback.
                        if (!signOutStarted) {
                            service.reportResult(false, service.context.getString(R.string.one_drive_not_signed_out));
                        }
                    }
                }
                break;
            case 6:
                PinListFragment navigation = (PinListFragment) owner;
                for (PinEntry selectedItem : navigation.entries) {
                    if (!selectedItem.selected) continue;
                    boolean success1 = CgApplication.instance.getDatabase().deletePinEntry(selectedItem);
                    // A failed delete unselects the entry so the reload does not show it as still
                    // selected.
                    if (!success1) selectedItem.selected = false;
                }
                navigation.reload();
                break;
            case 7:
                AppSettings settings = (AppSettings) owner;
                // Change listening is off while the flag is reset so that write does not fire the
                // settings listener.
                settings.setChangeListening(false);
                AppSettings.setStoredFlag(false);
                settings.setChangeListening(true);
                // Only a non-default selected value is applied; otherwise the screen is just
                // refreshed.
                if (!AppSettings.getSelectedValue().equals(AppSettings.getDefaultValue())) {
                    AppSettings.applyValue();
                } else {
                    settings.refresh();
                }
                break;
            default:
                SetupWizard wizard = (SetupWizard) owner;
                wizard.showPage(0);
        }
    }
}
