/*
 * One click listener shared by several screens: the kind fixed at construction picks which type
 * the target is cast to and what the click does. The actions start the backup after any needed
 * cloud sign-in, enable biometric unlock after checking and storing the password, open delete or
 * create dialogs, forward requests to a screen's listener, or start OneDrive sign-in. Most dialogs
 * pass the target and a small code to separate dialog listener objects, which carry out the
 * confirmed action. A target of the wrong type for the kind throws ClassCastException on click.
 */
package app.backup;

import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zenvaria.codeguard.AccountActivity;
import com.zenvaria.codeguard.BackupFolderAdapter;
import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.BiometricConfigFragment;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ComboListFragment;
import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.ExtrasFragment;
import com.zenvaria.codeguard.LocalStorageFragment;
import com.zenvaria.codeguard.LoginAccountListFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;
import com.zenvaria.codeguard.PinCodeListFragment;
import com.zenvaria.codeguard.SyncHandler;

import javax.crypto.Cipher;

import util.AppUtils;

public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {

        // Kinds 0 to 6 each expect a particular target type; any other kind is treated as the
        // account screen's OneDrive sign-in.
        switch (kind) {
            case 0: {
                BackupFragment target = (BackupFragment) this.target;
                // Google Drive is checked first: if its box is checked and no client exists yet,
                // sign-in starts and the click ends without showing the loading state.
                if (target.copyToGoogleDriveCb.isChecked() && GoogleDriveSigner.isAvailable()) {
                    if (target.googleService.client == null) {
                        target.googleService.signIn(
                                target.getActivity(),
                                target
                        );
                        return;
                    }
                }
                // OneDrive is only checked on API 21 and above; on older devices a checked
                // OneDrive box does not hold back the backup.
                if (target.isOneDriveChecked() && OneDriveAuthManager.isSupported()) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // A null token from acquireToken stops the backup here and starts OneDrive
                        // sign-in instead.
                        if (target.oneDriveService.acquireToken() == null) {
                            if(OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                                target.oneDriveService.signIn(target);
                            }
                            return;
                        }
                    }
                }
                // Reached only when each checked service that applies already has a client or
                // token.
                target.showLoading();
                return;
            }
            case 1: {
                BiometricConfigFragment target = (BiometricConfigFragment) this.target;
                Result<Boolean> result;
                // Below API 23 the switch fails with no message, which shows an empty error.
                if (Build.VERSION.SDK_INT < 23) {
                    result = new Result<>(false);
                } else {
                    // The password is trimmed, so a password of only spaces counts as empty and
                    // unchecks the switch.
                    String password = target.passwordEditText.getText().toString().trim();
                    if (password.isEmpty()) {
                        target.enableBiometricsSwitch.setChecked(false);
                        result = new Result<>(false, target.getString(R.string.bio_must_specify_password));
                    } else {
                        // The fields are cleared before the password is checked, so they end up
                        // empty whether or not the check succeeds.
                        target.passwordEditText.setText("");
                        target.instructionText.setText("");
                        // The password must open the key store named CGKeyStore before it is
                        // encrypted for biometric use.
                        if (!KeyStoreManager.loadUserKey("CGKeyStore", password).success) {
                            result = new Result<>(false,
                                    target.getString(R.string.bio_wrong_password_press_switch_to_enable));
                        } else {
                            Cipher cipher = target.cipher;
                            String encrypted;
                            // An exception from encryption and an empty result are both reported
                            // as an encryption failure.
                            try {
                                encrypted = AppUtils.encrypt(cipher, password);
                                if (encrypted.isEmpty()) {
                                    encrypted = "";
                                }
                            } catch (Exception e) {
                                encrypted = "";
                            }
                            if (encrypted.isEmpty()) {
                                result = new Result<>(false, "Encryption failure");
                            } else {
                                // Store the encrypted password and read it back to verify it
                                BiometricAuthManager.setFingerprintData(encrypted);
                                // An empty read-back and a differing one give separate messages;
                                // only an exact match shows the success text and hides the
                                // password field.
                                String stored = SettingsFragment.getFingerprintData();
                                if (stored.isEmpty()) {
                                    result = new Result<>(false, "Preference get failure");
                                } else if (!encrypted.equals(stored)) {
                                    result = new Result<>(false, "Preference mismatch failure");
                                } else {
                                    target.instructionText.setText(target.getString(R.string.bio_successfully_activated));
                                    target.setPasswordFieldVisible(false);
                                    result = new Result<>(true);
                                }
                            }
                        }
                    }
                }
                // Every failure path ends here; a result with no message still calls showError,
                // with an empty string.
                if(!result.success) {
                    String errMsg = result.getErrorMessage();
                    if (errMsg != null) {
                        target.showError(errMsg);
                    } else {
                        target.showError("");
                    }
                }
                return;
            }
            case 2: {
                DeleteAllItemsFragment target = (DeleteAllItemsFragment) this.target;
                // getCheckedRadioButtonId gives -1 when nothing is chosen, which matches neither
                // branch, so the click then does nothing.
                final int selectedId = target.radioGroup.getCheckedRadioButtonId();
                // The keep-login choice confirms first; the delete runs only from the dialog's
                // positive button, through FragmentDeleteListener with code 2.
                if (selectedId == R.id.delete_all_items_keep_login_radio_btn) {
                    FragmentActivity activity = target.requireActivity();
                    new AlertDialog.Builder(activity)
                            // Title
                            .setTitle(R.string.confirm_delete_all_items_keep_login_title)
                            // Message
                            .setMessage(R.string.confirm_delete_all_items_query)
                            .setIcon(0)
                            .setCancelable(true)
                            //  +ve (delete) handler
                            .setPositiveButton(R.string.delete, new FragmentDeleteListener(target, 2))
                            //  -ve handler (cancel)
                            .setNegativeButton(R.string.cancel, DialogButtonListener.KEEP_LOGIN_CANCEL)
                            .show();
                } else if (selectedId == R.id.delete_all_items_new_login_radio_btn) {
                    FragmentActivity activity = target.requireActivity();
                    // Same query as above but with a different title, and the delete goes to a
                    // DialogActionListener with code 1.
                    new AlertDialog.Builder(activity)
                            // Title
                            .setTitle(R.string.confirm_delete_all_items_new_login_title)
                            // Message
                            .setMessage(R.string.confirm_delete_all_items_query)
                            .setIcon(0)
                            .setCancelable(true)
                            //  +ve (delete) handler
                            .setPositiveButton(R.string.delete, new DialogActionListener(target, 1))
                            //  -ve handler (cancel)
                            .setNegativeButton(R.string.cancel, DialogClickHandler.NEW_LOGIN_CANCEL)
                            .show();
                }
                return;
            }
            case 3: {
                ExtrasFragment target = (ExtrasFragment) this.target;
                // The fragment may have no listener attached; then the click is ignored.
                ExtrasFragment.ExtrasListener listener = target.listener;
                if (listener != null) {
                    listener.onConnectToWsRequested();
                }
                return;
            }
            case 4: {
                // The selected tab decides the list: 0 pin codes, 1 login accounts, 2 combined
                // items; any other position, such as -1 with no tab selected, does nothing.
                int activeTab = ((TabLayout) ((CgMainActivity)target)
                        .findViewById(R.id.tab_layout))
                        .getSelectedTabPosition();
                switch (activeTab) {
                    case 0: {
                        // If the pager adapter holds no fragment yet, the null check sends the
                        // click to the new-item path.
                        PinCodeListFragment listener = ((CgMainActivity)target).pagerAdapter.pinCodeFragment;
                        // A fragment with marked items gets a delete confirmation that back or an
                        // outside touch can't dismiss; otherwise showNewPinCodeDetails(false)
                        // runs.
                        if (listener != null && listener.countSelected() > 0) {
                            /* Users wants to clear the list. Ask for confirmation */
                            FragmentActivity activity = listener.requireActivity();
                            new AlertDialog.Builder(activity)
                                    // Title
                                    .setTitle(R.string.confirm_delete_marked_items_title)
                                    // Message
                                    .setMessage(R.string.confirm_delete_marked_items_query)
                                    .setIcon(0)
                                    .setCancelable(false)
                                    //  +ve (delete) handler
                                    .setPositiveButton(R.string.delete, new DialogClickListener(listener, 6))
                                    //  -ve handler (cancel)
                                    .setNegativeButton(R.string.cancel, new DialogActionListener(listener, 7))
                                    .show();
                        } else {
                            ((CgMainActivity)target).showNewPinCodeDetails(false);
                        }
                        return;
                    }
                    case 1: {
                        LoginAccountListFragment listener = ((CgMainActivity)target).pagerAdapter.loginAccountFragment;
                        // Same rule as the pin code tab: marked items lead to a delete
                        // confirmation, none lead to showNewLoginAccountDetails(false).
                        if (listener != null && listener.countSelected() > 0) {
                            /* Users wants to clear the list. Confirm */
                            FragmentActivity activity =
                                    listener.requireActivity();
                            new AlertDialog.Builder(activity)
                                    // Title
                                    .setTitle(R.string.confirm_delete_marked_items_title)
                                    // Message
                                    .setMessage(R.string.confirm_delete_marked_items_query)
                                    .setIcon(0)
                                    .setCancelable(false)
                                    //  +ve (delete) handler
                                    .setPositiveButton(R.string.delete, new FragmentDeleteListener(listener, 3))
                                    //  -ve handler (cancel)
                                    .setNegativeButton(R.string.cancel, new DialogClickListener(listener, 2))
                                    .show();
                        } else {
                            ((CgMainActivity)target).showNewLoginAccountDetails(false);
                        }
                        return;
                    }
                    case 2: {
                        ComboListFragment listener = ((CgMainActivity)target).pagerAdapter.comboFragment;
                        // With no marked items this tab asks which type to create, with the first
                        // entry preselected; the OK button goes to the activity's listener with
                        // code 3.
                        if (listener != null && listener.countSelected() > 0) {
                            /* Users wants to clear the list */
                            FragmentActivity activity =
                                    listener.requireActivity();
                            new AlertDialog.Builder(activity)
                                    // Title
                                    .setTitle(R.string.confirm_delete_marked_items_title)
                                    // Message
                                    .setMessage(R.string.confirm_delete_marked_items_query)
                                    .setIcon(0)
                                    .setCancelable(false)
                                    //  +ve (delete) handler
                                    .setPositiveButton(R.string.delete, new FragmentDeleteListener(listener, 1))
                                    //  -ve handler (cancel)
                                    .setNegativeButton(R.string.cancel, new DialogClickListener(listener, 0))
                                    .show();
                        } else {
                            // Ask for the type of the new item
                            new AlertDialog.Builder((CgMainActivity) target)
                                    // Title
                                    .setTitle(R.string.select_type_of_item_to_create)
                                    .setIcon(0)
                                    .setCancelable(true)
                                    //  +ve handler
                                    .setPositiveButton(R.string.ok, new DialogClickListener(
                                            ((CgMainActivity)target),
                                            3))
                                    //  -ve handler (cancel)
                                    .setNegativeButton(R.string.cancel, DialogButtonListener.CREATE_ITEM_CANCEL)
                                    // item list click handler
                                    .setSingleChoiceItems(R.array.item_types_to_create_array, 0,
                                            DialogClickHandler.ITEM_TYPE_SELECTED)
                                    .show();
                        }
                        return;
                    }
                }
                return;
            }
            case 5: {
                // The target is a list row holder; the folder comes from the row it currently
                // shows.
                BackupFolderAdapter.FolderViewHolder target = (BackupFolderAdapter.FolderViewHolder) this.target;
                // A row with no listener ignores the click; the listener must be a SyncHandler.
                if (target.listener != null) {
                    DriveFolderInfo folder = target.currentFolder;
                    SyncHandler syncHandler = (SyncHandler) target.listener;
                    // The folder is stored on the handler before the dialog opens, so it is
                    // already set when the user confirms through the listener with code 5.
                    syncHandler.pendingFolder = folder;
                    FragmentActivity activity = syncHandler.requireActivity();
                    new AlertDialog.Builder(activity)
                            // Title
                            .setTitle(R.string.folder_confirm_delete_folder_title)
                            // Message
                            .setMessage(R.string.folder_confirm_delete_folder_query)
                            .setIcon(0)
                            .setCancelable(true)
                            //  +ve handler
                            .setPositiveButton(R.string.folder_delete, new DialogActionListener(
                                    syncHandler,
                                    5))
                            //  -ve handler (cancel)
                            .setNegativeButton(R.string.cancel, DialogClickHandler.FOLDER_DELETE_CANCEL)
                            .show();
                }
                return;
            }
            case 6: {
                LocalStorageFragment target = (LocalStorageFragment) this.target;
                LocalStorageFragment.LocalStorageListener listener = target.listener;
                if(listener!=null) {
                    // Opens the folder dialog with fixed SignInOptions flags and null for the
                    // other two arguments.
                    listener.showFolderDialog(new SignInOptions(true, false, false), null, null);
                }
                return;
            }
            default: {
                AccountActivity target = (AccountActivity) this.target;
                // Sign-in only starts when OneDrive is supported and the manager is initialized;
                // otherwise the click does nothing.
                if(OneDriveAuthManager.isSupported()) {
                    OneDriveAuthManager oneDriveAuthManager = target.oneDriveAuthManager;
                    FragmentActivity activity = target.getActivity();
                    // A new callback bound to the account screen is created on each click.
                    MsalAuthCallback callback = new MsalAuthCallback(target);
                    if(oneDriveAuthManager.initialized) {
                        // Requests the shared scopes with an empty string argument;
                        // MsalAuthCallback receives the outcome.
                        oneDriveAuthManager.accountClient.signIn(
                                activity,
                                "",
                                OneDriveAuthManager.SCOPES,
                                callback
                        );
                    }
                }
            }
        }
    }
}
