/*
 * Serves as one callback object for three unrelated events, each of which casts target to the type
 * it expects. These are an activity result returned to the login activity, a successful Google
 * sign-in on the main activity, and LiveData changes for one of three fragments chosen by kind.
 * The login path uses the returned intent's action to decide whether to finish, exit, reset the
 * database or reopen the main activity. The sign-in path builds a Drive client for the signed-in
 * account and hands it to the main activity's sign-in controller.
 */
package app.backup;

import android.accounts.Account;
import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Preconditions;
import com.google.api.services.drive.Drive;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.CgLoginActivity;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ComboListFragment;
import com.zenvaria.codeguard.LoginAccountListFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.RestoreFragment;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import util.AppUtils;

public final class Prefs implements Observer, ActivityResultCallback, OnSuccessListener {
    // selects which observer body c() runs
    public final int kind;
    /**
     * Must be a CgLoginActivity for onActivityResult, a CgMainActivity for onSuccess, and the
     * fragment type matching kind for onChanged, or the cast throws ClassCastException.
     */
    public final Object target;

    @Override
    public void onActivityResult(Object obj) {
        Object obj2 = this.target;
        CgLoginActivity cgLoginActivity = (CgLoginActivity) obj2;
        ActivityResult result = (ActivityResult) obj;
        Objects.requireNonNull(cgLoginActivity);
        Intent intent = result.getData();
        // Cleared on every result, before the action is examined.
        cgLoginActivity.launchingMain = false;
        String action = intent != null ? intent.getAction() : null;
        // A result with no data or no action finishes the login activity, and any exception thrown
        // by finish is ignored.
        if (action == null) {
            try {
                cgLoginActivity.finish();
            } catch (Exception unused) {
            }
        } else if (action.equals("CG_ACTION_USER_REQUESTED_LOGOFF")) {
            cgLoginActivity.finish();
        } else if (action.equals("CG_ACTION_AUTO_LOGOFF") || action.equals("CG_ACTION_PAUSED_AUTO_LOGOFF")) {
            // Both automatic logoff actions exit without a message, unlike the database-closed
            // case, which first shows a toast.
            cgLoginActivity.exitApp();
        } else if (action.equals("CG_ACTION_DB_CLOSED_AUTO_LOGOFF")) {
            AppUtils.showToast(cgLoginActivity, cgLoginActivity.getString(R.string.logged_out_due_to_database_closed), Toast.LENGTH_SHORT);
            cgLoginActivity.exitApp();
        } else if (action.equals("CG_ACTION_DELETE_DATABASE_AND_LOGOFF")) {
            // Both password fields are emptied and their hints restored before the database is
            // reset and the app exits.
            cgLoginActivity.passwordField.setText("");
            cgLoginActivity.passwordField.setHint(R.string.login_password_hint);
            cgLoginActivity.confirmPasswordField.setText("");
            cgLoginActivity.confirmPasswordField.setHint(R.string.confirm_login_password_hint);
            cgLoginActivity.resetDatabase();
            cgLoginActivity.exitApp();
        } else if (action.equals("CG_ACTION_CHANGE_THEME_RESTART_MAIN_ACTIVITY")) {
            // A theme change reopens the main activity; any other action falls through with no
            // effect.
            cgLoginActivity.openMainActivity(false);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) obj;
        CgMainActivity cgMainActivity = (CgMainActivity) this.target;
        GoogleDriveSigner googleDriveSigner = cgMainActivity.signInController;
        // Only checks that the controller's options are set. With no controller the client is
        // still built but is not stored anywhere.
        if (googleDriveSigner != null) {
            Objects.requireNonNull(googleDriveSigner.options);
        }
        // A single scope, so the joined string below is just that scope with no separator added.
        Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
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
        GoogleAccountCredential requestQueue = new GoogleAccountCredential(cgMainActivity, "oauth2: " + joined);
        String str = googleSignInAccount.getEmail();
        Account account = null;
        // An account without an email yields no Account, so the selected account name is set to
        // null.
        if (str != null) {
            account = new Account(str, "com.google");
        }
        requestQueue.setSelectedAccountName(account != null ? account.name : null);
        // The root URL can be set by the system property codeguard.drive.rootUrl (the real service
        // by default).
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), requestQueue);
        builder.setApplicationName(cgMainActivity.getString(R.string.app_name));
        builder.setRootUrl(System.getProperty("codeguard.drive.rootUrl", Drive.DEFAULT_ROOT_URL));
        Drive drive = builder.build();
        GoogleDriveSigner googleDriveSigner2 = cgMainActivity.signInController;
        if (googleDriveSigner2 != null) {
            googleDriveSigner2.client = drive;
            // The new client is stored before showLoading is called, so the callback runs with the
            // client already in place.
            ResultCallback callback = googleDriveSigner2.callback;
            if (callback != null) {
                callback.showLoading();
            }
        }
    }

    @Override
    public void onChanged(Object obj) {
        // kind 0 targets ComboListFragment, 1 LoginAccountListFragment, any other value
        // RestoreFragment.
        int i = kind;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                ComboListFragment entryListFragment = (ComboListFragment) obj2;
                Result comboResult = (Result) obj;
                Objects.requireNonNull(entryListFragment);
                Objects.requireNonNull(CgApplication.sessionState);
                // The session's syncEnabled flag is cleared before the new combos are applied.
                CgApplication.sessionState.syncEnabled = false;
                entryListFragment.applyCombos(comboResult, false);
                // A pending combo is matched on total and startTime against the refreshed list.
                // For example, with five combos and a match at index 2 the list scrolls to row 2;
                // with no match i2 stays -1 and nothing scrolls. The pending combo is cleared
                // either way.
                ScanState pending = entryListFragment.pendingCombo;
                if (pending != null) {
                    Iterator<SyncText> entryIterator = entryListFragment.combos.iterator();
                    int i2 = -1;
                    while (entryIterator.hasNext()) {
                        ScanState entry = entryIterator.next();
                        if (entry.total == pending.total && entry.startTime == pending.startTime) {
                            i2 = entryListFragment.combos.indexOf(entry);
                            break;
                        }
                    }
                    int i3 = i2;
                    if (i3 >= 0 && entryListFragment.combos.size() != 0) {
                        // Keeps the index inside the list, scrolling to the last row if the index
                        // is past the end.
                        if (i3 >= entryListFragment.combos.size()) {
                            i3 = entryListFragment.combos.size() - 1;
                        }
                        entryListFragment.recyclerView.scrollToPosition(i3);
                    }
                    entryListFragment.pendingCombo = null;
                    return;
                }
                return;
            case 1:
                LoginAccountListFragment syncItemListFragment = (LoginAccountListFragment) obj2;
                Result accountResult = (Result) obj;
                Objects.requireNonNull(syncItemListFragment);
                Objects.requireNonNull(CgApplication.sessionState);
                // The session's offline flag is cleared before the result is applied.
                CgApplication.sessionState.offline = false;
                syncItemListFragment.applyResult(accountResult, false);
                SyncItem pendingItem = syncItemListFragment.selectedItem;
                // A selected account is scrolled to once and then cleared, so later updates do not
                // scroll again.
                if (pendingItem != null) {
                    syncItemListFragment.scrollToAccount(pendingItem);
                    syncItemListFragment.selectedItem = null;
                    return;
                }
                return;
            default:
                RestoreFragment restoreFragment = (RestoreFragment) obj2;
                Result keyResult3 = (Result) obj;
                Objects.requireNonNull(restoreFragment);
                // A null result skips straight to finishLoading.
                if (keyResult3 != null) {
                    if (keyResult3.value == null) {
                        // A result without a value shows its error message in a dialog; if showing
                        // the dialog throws, the method returns before finishLoading.
                        try {
                            restoreFragment.showErrorDialog(restoreFragment.getString(R.string.general_error_title), keyResult3.getErrorMessage());
                        } catch (Exception unused) {
                            return;
                        }
                    } else if (restoreFragment.backupFiles != null && restoreFragment.fileListAdapter != null) {
                        // The filter result is applied only when both the file list and its
                        // adapter exist; otherwise only finishLoading runs.
                        FilterResult filterResult = (FilterResult) keyResult3.value;
                        boolean a = restoreFragment.externalRestore;
                        // i4 records whether the result's files are kept. An external restore
                        // keeps only type 2, while a normal restore keeps types 1, 3 and 4 and
                        // switches the source radio button to match, with the radio listener
                        // disabled around each check. For example, type 3 checks the Google Drive
                        // button and shows the Google Drive prompt, whereas the same type during
                        // an external restore clears the list.
                        int i4 = 1;
                        if (a) {
                            if (filterResult.type != 2) {
                                i4 = 0;
                            }
                        } else {
                            int i5 = filterResult.type;
                            if (i5 == 1) {
                                restoreFragment.setRadioListenerEnabled(false);
                                restoreFragment.restoreFromGroup.check(R.id.local_device_btn);
                                restoreFragment.setRadioListenerEnabled(true);
                                restoreFragment.showLocalSourceLabel();
                            } else if (i5 == 3) {
                                restoreFragment.setRadioListenerEnabled(false);
                                restoreFragment.restoreFromGroup.check(R.id.google_drive_btn);
                                restoreFragment.setRadioListenerEnabled(true);
                                restoreFragment.selectBackupFileText.setText(restoreFragment.getString(R.string.select_google_drive_backup));
                            } else if (i5 == 4) {
                                restoreFragment.setRadioListenerEnabled(false);
                                restoreFragment.restoreFromGroup.check(R.id.one_drive_btn);
                                restoreFragment.setRadioListenerEnabled(true);
                                restoreFragment.selectBackupFileText.setText(restoreFragment.getString(R.string.select_one_drive_backup));
                            } else {
                                i4 = 0;
                            }
                        }
                        // Accepted items replace backupFiles, and the adapter is refilled with
                        // their names in the same order, so a spinner position indexes the same
                        // file in backupFiles.
                        if (i4 != 0) {
                            restoreFragment.backupFiles = filterResult.items;
                            restoreFragment.fileListAdapter.clear();
                            for (DriveFileInfo fileInfo : filterResult.items) {
                                restoreFragment.fileListAdapter.add(fileInfo.name);
                            }
                        } else {
                            // A rejected result empties both the stored list and the adapter.
                            restoreFragment.backupFiles.clear();
                            restoreFragment.fileListAdapter.clear();
                        }
                        // The adapter is notified after the state update, and the first file is
                        // preselected whenever any files remain.
                        restoreFragment.showReadableState();
                        restoreFragment.fileListAdapter.notifyDataSetChanged();
                        if (!restoreFragment.backupFiles.isEmpty()) {
                            restoreFragment.fileListSpinner.setSelection(0);
                        }
                    }
                }
                // Reached on every path except a failed error dialog.
                restoreFragment.finishLoading();
                return;
        }
    }

    public Prefs(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
