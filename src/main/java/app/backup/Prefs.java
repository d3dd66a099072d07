package app.backup;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.CgLoginActivity;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.EntryListFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.RestoreBackupFragment;
import com.zenvaria.codeguard.SyncItemListFragment;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * Adapter that serves as an activity-result callback (a), a task success listener (b) and a
 * lifecycle observer (c) over one target; each method casts target to the type it expects, so a
 * Prefs must only be registered where that cast holds.
 */
public final class Prefs implements androidx.lifecycle.q_2, androidx.activity.result.b_2, l2.d_2 {
    // selects which observer body c() runs
    public final int kind;
    public final Object target;

    @Override
    public void a(Object obj) {
        // Target must be the login activity here; any other target fails the cast.
        Object obj2 = this.target;
        CgLoginActivity cgLoginActivity = (CgLoginActivity) obj2;
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) obj;
        Objects.requireNonNull(cgLoginActivity);
        // A result without data leaves the intent null, which is treated the same as a missing
        // action.
        Intent intent = result.d;
        // Cleared first so every branch below, including finish, sees the main screen as no longer
        // launching.
        cgLoginActivity.launchingMain = false;
        String action = intent != null ? intent.getAction() : null;
        // No action means the main screen simply ended, so the login screen closes too; a failure
        // while finishing is swallowed.
        if (action == null) {
            try {
                cgLoginActivity.finish();
            } catch (Exception unused) {
            }
        } else if (action.equals("CG_ACTION_USER_REQUESTED_LOGOFF")) {
            cgLoginActivity.finish();
        } else if (action.equals("CG_ACTION_AUTO_LOGOFF") || action.equals("CG_ACTION_PAUSED_AUTO_LOGOFF")) {
            cgLoginActivity.exitApp();
        } else if (action.equals("CG_ACTION_DB_CLOSED_AUTO_LOGOFF")) {
            // The user is told why before the app exits, since a closed database gives no other
            // visible sign.
            x.d_2.Z(cgLoginActivity, cgLoginActivity.getString(R.string.logged_out_due_to_database_closed), 0);
            cgLoginActivity.exitApp();
        } else if (action.equals("CG_ACTION_DELETE_DATABASE_AND_LOGOFF")) {
            // Both password fields are emptied and given their hints back before the database is
            // reset, so no typed text outlives the reset.
            cgLoginActivity.passwordField.setText("");
            cgLoginActivity.passwordField.setHint(R.string.login_password_hint);
            cgLoginActivity.confirmPasswordField.setText("");
            cgLoginActivity.confirmPasswordField.setHint(R.string.confirm_login_password_hint);
            cgLoginActivity.resetDatabase();
            cgLoginActivity.exitApp();
        } else if (action.equals("CG_ACTION_CHANGE_THEME_RESTART_MAIN_ACTIVITY")) {
            cgLoginActivity.openMainActivity(false);
        }
    }

    @Override
    public void b(Object obj) {
        // Called with the signed-in account; target must be the main activity.
        GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) obj;
        CgMainActivity cgMainActivity = (CgMainActivity) this.target;
        GoogleDriveSigner googleDriveSigner = cgMainActivity.googleDriveSigner;
        if (googleDriveSigner != null) {
            Objects.requireNonNull(googleDriveSigner.options);
        }
        // Only the file-level Drive scope is requested, giving access to files this app creates or
        // opens.
        Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
        // The scope set must be non-empty; the singleton above always satisfies this.
        androidx.emoji2.text.m_2.j(scopes != null && scopes.iterator().hasNext());
        // join the scopes with single spaces
        String separator = String.valueOf(' ');
        StringBuilder joined = new StringBuilder();
        Iterator<String> iterator = scopes.iterator();
        while (iterator.hasNext()) {
            joined.append(Objects.requireNonNull(iterator.next()));
            if (iterator.hasNext()) {
                joined.append(separator);
            }
        }
        s3.a_2 requestQueue = new s3.a_2(cgMainActivity, "oauth2: " + joined);
        String str = googleSignInAccount.f;
        Account account = null;
        // No account name means the request queue gets a null account name rather than a failure
        // here.
        if (str != null) {
            account = new Account(str, "com.google");
        }
        requestQueue.c = account != null ? account.name : null;
        e4.a_2.a_3 builder = new e4.a_2.a_3(new y3.e(), new b4.a_2(), requestQueue);
        builder.f = cgMainActivity.getString(R.string.app_name);
        e4.a_2 drive = new e4.a_2(builder);
        // The signer field is read again, so a signer cleared meanwhile just drops the new client.
        GoogleDriveSigner googleDriveSigner2 = cgMainActivity.googleDriveSigner;
        if (googleDriveSigner2 != null) {
            googleDriveSigner2.client = drive;
            ResultCallback callback = googleDriveSigner2.callback;
            if (callback != null) {
                callback.showLoading();
            }
        }
    }

    @Override
    public void c(Object obj) {
        // kind 0 targets EntryListFragment, 1 SyncItemListFragment, any other value
        // RestoreBackupFragment.
        int i = kind;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                EntryListFragment entryListFragment = (EntryListFragment) obj2;
                KeyResult keyResult = (KeyResult) obj;
                Objects.requireNonNull(entryListFragment);
                Objects.requireNonNull(CgApplication.manager);
                // The pending flag is cleared before the result is shown so a refresh requested
                // during display is not lost.
                CgApplication.instance.entriesRefreshPending = false;
                entryListFragment.showResult(keyResult, false);
                Page pending = entryListFragment.pendingSelection;
                if (pending != null) {
                    // Finds the first entry matching the pending selection by both group and item
                    // id; i2 stays -1 when none matches.
                    Iterator<SyncText> entryIterator = entryListFragment.entries.iterator();
                    int i2 = -1;
                    while (entryIterator.hasNext()) {
                        Page entry = entryIterator.next();
                        if (entry.groupId == pending.groupId && entry.itemId == pending.itemId) {
                            i2 = entryListFragment.entries.indexOf(entry);
                            break;
                        }
                    }
                    int i3 = i2;
                    // Scrolls only on a match in a non-empty list; the index is clamped to the
                    // last row for safety.
                    if (i3 >= 0 && entryListFragment.entries.size() != 0 && i3 >= 0) {
                        if (i3 >= entryListFragment.entries.size()) {
                            i3 = entryListFragment.entries.size() - 1;
                        }
                        entryListFragment.recyclerView.f0(i3);
                    }
                    // The pending selection is used once and then dropped, whether or not it was
                    // found.
                    entryListFragment.pendingSelection = null;
                    return;
                }
                return;
            case 1:
                SyncItemListFragment syncItemListFragment = (SyncItemListFragment) obj2;
                KeyResult keyResult2 = (KeyResult) obj;
                Objects.requireNonNull(syncItemListFragment);
                Objects.requireNonNull(CgApplication.manager);
                CgApplication.instance.itemsRefreshPending = false;
                syncItemListFragment.showResult(keyResult2, false);
                // A pending item is selected once after the list loads, then cleared.
                SyncItem pendingItem = syncItemListFragment.pendingItem;
                if (pendingItem != null) {
                    syncItemListFragment.selectItem(pendingItem);
                    syncItemListFragment.pendingItem = null;
                    return;
                }
                return;
            default:
                RestoreBackupFragment restoreFragment = (RestoreBackupFragment) obj2;
                KeyResult keyResult3 = (KeyResult) obj;
                Objects.requireNonNull(restoreFragment);
                // A null result skips all list updates but still dismisses the progress dialog
                // below.
                if (keyResult3 != null) {
                    // A result without a value is an error; if showing the dialog throws, the
                    // method returns without dismissing progress.
                    if (keyResult3.value == null) {
                        try {
                            restoreFragment.showErrorDialog(restoreFragment.getString(R.string.general_error_title), keyResult3.getErrorMessage());
                        } catch (Exception unused) {
                            return;
                        }
                    } else if (restoreFragment.backupFiles != null && restoreFragment.fileNamesAdapter != null) {
                        FilterResult filterResult = (FilterResult) keyResult3.value;
                        boolean a = restoreFragment.importMode;
                        int i4 = 1;
                        // In import mode only count 2 keeps the listed files.
                        if (a) {
                            if (filterResult.count != 2) {
                                i4 = 0;
                            }
                        } else {
                            // Otherwise count picks the source: 1 local device, 3 Google Drive, 4
                            // OneDrive; any other count empties the list.
                            int i5 = filterResult.count;
                            if (i5 == 1) {
                                // The source listener is off while the radio button is set, so the
                                // programmatic check does not start another load.
                                restoreFragment.setSourceListenerEnabled(false);
                                restoreFragment.sourceGroup.check(R.id.local_device_btn);
                                restoreFragment.setSourceListenerEnabled(true);
                                restoreFragment.updateLocalDeviceLabel();
                            } else if (i5 == 3) {
                                restoreFragment.setSourceListenerEnabled(false);
                                restoreFragment.sourceGroup.check(R.id.google_drive_btn);
                                restoreFragment.setSourceListenerEnabled(true);
                                restoreFragment.selectionLabel.setText(restoreFragment.getString(R.string.select_google_drive_backup));
                            } else if (i5 == 4) {
                                restoreFragment.setSourceListenerEnabled(false);
                                restoreFragment.sourceGroup.check(R.id.one_drive_btn);
                                restoreFragment.setSourceListenerEnabled(true);
                                restoreFragment.selectionLabel.setText(restoreFragment.getString(R.string.select_one_drive_backup));
                            } else {
                                i4 = 0;
                            }
                        }
                        if (i4 != 0) {
                            // The file list is replaced and the adapter rebuilt from the display
                            // names in the same order.
                            restoreFragment.backupFiles = filterResult.items;
                            restoreFragment.fileNamesAdapter.clear();
                            for (DriveFileInfo fileInfo : filterResult.items) {
                                restoreFragment.fileNamesAdapter.add(fileInfo.displayName);
                            }
                        } else {
                            restoreFragment.backupFiles.clear();
                            restoreFragment.fileNamesAdapter.clear();
                        }
                        restoreFragment.updateButtons();
                        restoreFragment.fileNamesAdapter.notifyDataSetChanged();
                        // The first file is preselected whenever any remain.
                        if (!restoreFragment.backupFiles.isEmpty()) {
                            restoreFragment.fileListView.setSelection(0);
                        }
                    }
                }
                restoreFragment.dismissProgress();
                return;
        }
    }

    public Prefs(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
