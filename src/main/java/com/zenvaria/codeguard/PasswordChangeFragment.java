/*
 * Lets the user replace the login password. After the new password passes the length and
 * confirmation checks, the secret key entry in the stored keystore file is moved from the old
 * password's protection to the new one and the file is rewritten. The keys are then read again
 * with the new password, and two usage records plus the database version are written to the
 * database's info entry. The host activity must implement PasswordChangeListener; it is kept from
 * onAttach until onDetach and is used to bind the edit fields and set the toolbar title. Success
 * leaves the screen, and any failure shows a dialog.
 */
package com.zenvaria.codeguard;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Objects;

import app.backup.BackPressHandler;
import app.backup.BiometricAuthManager;
import app.backup.CipherConfig;
import app.backup.EntryDatabase;
import app.backup.KeyStoreManager;
import app.backup.UsageRecord;
import text.MessageFormatter;
import util.AppUtils;

public class PasswordChangeFragment extends Fragment implements BackPressHandler {
    public static final String TAG = PasswordChangeFragment.class.getSimpleName();

    public EditText newPasswordEdit;
    public EditText confirmPasswordEdit;

    /**
     * Null before onAttach and after onDetach, so each use of it checks for null first.
     */
    public PasswordChangeListener listener;

    public PasswordChangeFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement PasswordChangeListener fails at once with a
        // RuntimeException instead of failing later on a null listener.
        if (context instanceof PasswordChangeListener) {
            listener = (PasswordChangeListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called, where the host's items are cleared and the
        // toolbar title is set.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_change_login_password, container, false);
        final Button changeButton = view.findViewById(R.id.change_password_btn);
        changeButton.setOnClickListener(changeClickListener);

        newPasswordEdit = view.findViewById(R.id.new_password_edit);
        confirmPasswordEdit = view.findViewById(R.id.confirm_password_edit);

        // The host gets both fields to attach its own handling; nothing is bound if the fragment
        // is already detached.
        if (listener != null) {
            listener.bindEditText(newPasswordEdit);
            listener.bindEditText(confirmPasswordEdit);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing every item leaves this screen with only a title and no menu actions.
        menu.clear();

        if (listener != null) {
            listener.setToolbarTitle(R.string.title_section_change_login_password, true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onBackPressed() {
		return false;
	}

    @NonNull
    public final View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull final View v) {
            // Example: "abc" (length 3) falls through to the length dialog, while "abcd" (length
            // 4) goes on to the confirmation check.
            final int MIN_PWD_LEN = 4;
			CgApplication mApplication = CgApplication.instance;
	        CipherConfig cipherConfig = mApplication.cipherConfig;

            String newPassword = MessageFormatter.readText(newPasswordEdit);
            if (newPassword.length() >= MIN_PWD_LEN) {
                // The confirmation must match exactly, because String.equals is case-sensitive; a
                // null confirmation field skips the check entirely.
                if ((confirmPasswordEdit == null) || confirmPasswordEdit.getText().toString().equals(newPassword)) {
                    String googleDriveID = null;
                    boolean success = false;

                    // The fingerprint cleanup runs only on API 23 and above. If the platform
                    // keystore cannot be loaded, mFpKeyStore is null and the delete is skipped,
                    // and a KeyStoreException during lookup or delete is ignored so the change
                    // still goes ahead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // disable fingerprint authentication
                        CipherConfig.create(3, null, null);
                        BiometricAuthManager.setFingerprintEnabled(false);

                        KeyStore mFpKeyStore;
                        try {
                            mFpKeyStore = KeyStore.getInstance(KeyStoreVersion.of(2).type);
                            mFpKeyStore.load(null);
                        } catch (Exception e) {
                            mFpKeyStore = null;
                        }

                        try {
                            if ((mFpKeyStore != null) && mFpKeyStore.containsAlias("CG_AUTH_KEY")) {
                                mFpKeyStore.deleteEntry("CG_AUTH_KEY");
                            }
                        } catch (KeyStoreException ignored) {}
                    }

                    // we erase the password from the controls at the first point
                    newPasswordEdit.setText("");
                    confirmPasswordEdit.setText("");

                    // Both records are serialized now, before the keys change. They are encrypted
                    // only later, after the key store has been reread with the new password.
                    UsageRecord usageRecord1 = new UsageRecord(null);
                    UsageRecord usageRecord2 = new UsageRecord(null);
                    // The version is captured before the change and written unchanged as
                    // "version3".
                    int databaseVersion = mApplication.getDatabase().getDatabaseVersion();

                    String usageRec1Str = usageRecord1.serialize();
                    String usageRec2Str = usageRecord2.serialize();

                    // pendingText is the current password, which unlocks the existing key entry.
                    // googleDriveKey is the password for the keystore file itself, used for both
                    // load and store.
                    String prevPassword = mApplication.pendingText;
                    googleDriveID = mApplication.googleDriveKey;

                    KeyStoreManager kManager = new KeyStoreManager();
                    String errorMessage = null;

                    // If there is no keystore file, success stays false with no error message, and
                    // the failure dialog is shown.
                    if (kManager.keyStoreExists()) {
                        int compressSettings = KeyStoreVersion.current().version;
                        try {
                            // If prevPassword or googleDriveID is null, the resulting
                            // NullPointerException is caught by the final Exception branch and
                            // becomes the error message.
                            char[] prevPassChars = prevPassword.toCharArray();
                            char[] newPassChars = newPassword.toCharArray();
                            char[] googleDriveIDChars = googleDriveID.toCharArray();
                            String keyStoreType = KeyStoreManager.getKeyStoreType(compressSettings);

                            String keyAlias = KeyStoreManager.getUserEntryAlias();

                            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                            // The store is initialised empty first; loading from the file below
                            // replaces its contents.
                            keyStore.load(null, null);

                            PasswordProtection prevPassword_protection = new PasswordProtection(prevPassChars);
                            PasswordProtection newPassword_protection = new PasswordProtection(newPassChars);

                            // Load existing keystore
                            FileInputStream fis = new FileInputStream(kManager.getMainKeyStorePath());
                            try {
                                keyStore.load(fis, googleDriveIDChars);
                            } finally {
                                fis.close();
                            }

                            // load current secret key entry with the old password
                            SecretKeyEntry keyEntry = (SecretKeyEntry) keyStore.getEntry(keyAlias, prevPassword_protection);
                            // A null entry means the alias is missing. Nothing is written, and
                            // success stays false without an error message.
                            if (keyEntry != null) {
                                // replace previous secret key entry that was encrypted with the old password
                                keyStore.setEntry(keyAlias, keyEntry, newPassword_protection);

                                // save the store (overwrite the old one)
                                // The old file is copied first and put back if the new one cannot
                                // be written.
                                kManager.backupKeyStore();
                                // The backup is made before this stream truncates the file. On a
                                // store failure the stream is closed first so restoreKeyStore can
                                // put the old file back, and the exception is rethrown into the
                                // catch chain below.
                                FileOutputStream fos = new FileOutputStream(kManager.getMainKeyStorePath());
                                try {
                                    keyStore.store(fos, googleDriveIDChars);
                                } catch (Exception e) {
                                    fos.close();
                                    kManager.restoreKeyStore();
                                    throw e;
                                }
                                fos.close();
                                // The backup copy is removed only after the new file has been
                                // fully written and closed.
                                kManager.deleteTempKeyStore();

                                success = true;
                            }
                        } catch (KeyStoreException e) {
                            errorMessage = "KeyStoreException: " + e.getMessage();
                        } catch (CertificateException e) {
                            errorMessage = "CertificateException: " + e.getMessage();
                        } catch (NoSuchAlgorithmException e) {
                            errorMessage = "NoSuchAlgorithmException: " + e.getMessage();
                        } catch (FileNotFoundException e) {
                            errorMessage = "FileNotFoundException: " + e.getMessage();
                        } catch (IOException e) {
                            errorMessage = "IOException: " + e.getMessage();
                        } catch (UnrecoverableEntryException e) {
                            errorMessage = "UnrecoverableEntryException: " + e.getMessage();
                        } catch (Exception e) {
                            errorMessage = "Exception: " + e.getMessage();
                        }
                    }

                    if (success) {
                        // we read the secret key, if not set "success" would be false
                        mApplication.pendingText = newPassword;
                        // The database is updated only if the keys can be read back with the new
                        // password.
                        success = kManager.readKeyStore(KeyStoreVersion.current().version, googleDriveID, newPassword, false, true, false);
                        if (success) {
                            EntryDatabase database = mApplication.getDatabase();
                            ContentValues values = new ContentValues();

                            String reg1 = "";
                            try {
                                // If encryption fails, reg1 stays an empty string and that empty
                                // value is still stored. The two records use cipher parameters 1
                                // and 2 respectively.
                                byte[] encrypted = AppUtils.encrypt(cipherConfig, AppUtils.getCipherParams(1, cipherConfig), usageRec1Str.getBytes());
                                reg1 = AppUtils.encode(encrypted);
                            } catch (Exception ignored) {
                            }
                            values.put("version1", reg1);

                            String reg2 = "";
                            try {
                                byte[] encrypted = AppUtils.encrypt(cipherConfig, AppUtils.getCipherParams(2, cipherConfig), usageRec2Str.getBytes());
                                reg2 = AppUtils.encode(encrypted);
                            } catch (Exception ignored) {
                            }
                            values.put("version2", reg2);

                            values.put("version3", databaseVersion);

                            // The final outcome is whatever the info-entry update returns.
                            success = database.updateInfoEntry(false, values);
                        }
                    }
                    // Runs on every path after an attempt, whether it succeeded or failed.
                    CgApplication.instance.enableAllFlags();

                    if (success) {
	                    AppUtils.showMessage(getActivity(), R.string.password_changed_info);
                        // After the confirmation message, the activity's back handling takes the
                        // user off this screen.
                        getActivity().onBackPressed();
                    } else {
                        if (errorMessage != null) {
                            Objects.requireNonNull(errorMessage);
                        }
                        // The dialog cannot be dismissed by touching outside it, and OK only
                        // closes it. Both fields were already emptied before the keystore work
                        // began.
                        new AlertDialog.Builder(PasswordChangeFragment.this.requireActivity())
                                .setTitle(R.string.password_invalid_title)
                                .setMessage(R.string.change_password_failed_warn)
                                .setIcon(0)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                .show();
                    }
                } else {
                    // On a mismatch, OK clears only the confirmation field, so the typed new
                    // password stays for another try.
                    new AlertDialog.Builder(PasswordChangeFragment.this.requireActivity())
                            .setTitle(R.string.password_invalid_title)
                            .setMessage(R.string.invalid_password_confirmation_warn)
                            .setIcon(0)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (dialog, which) -> confirmPasswordEdit.setText(""))
                            .show();
                }

            } else {
                // The confirmation is cleared before the dialog appears, and OK returns focus to
                // the new password field.
                confirmPasswordEdit.setText("");

                new AlertDialog.Builder(PasswordChangeFragment.this.requireActivity())
                        .setTitle(R.string.password_invalid_title)
                        .setMessage(R.string.password_len_msg)
                        .setIcon(0)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> newPasswordEdit.requestFocus())
                        .show();
            }
        }
    };

    /**
     * Implemented by the host activity; onAttach rejects any context that does not implement it.
     */
    public interface PasswordChangeListener {
        void setToolbarTitle(int resId, boolean resetToolbar);

        void bindEditText(@NonNull EditText editText);
    }
}
