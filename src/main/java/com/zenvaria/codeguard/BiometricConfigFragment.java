/*
 * Lets the user turn biometric unlock on or off with a switch. Turning it on checks biometric
 * readiness, generates a keystore key that needs biometric authentication for each use, builds an
 * encrypt cipher from it and starts the prompt through BiometricManager. The outcome comes back
 * through the BiometricServicesListener methods: success stores the cipher and shows the password
 * field, while failure, cancellation or error goes to showError, which deletes the key and resets
 * the switch. onAttach and onCreate must run before onCreateView, because the view code uses the
 * host listener, biometricManager and keyStoreHelper they set up.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import app.backup.BackPressHandler;
import app.backup.BiometricAuthManager;
import app.backup.ClickHandler;
import app.backup.Result;
import util.AppUtils;

/**
 * Biometric authentication configuration fragment.
 */
public class BiometricConfigFragment extends Fragment implements BackPressHandler, BiometricManager.BiometricServicesListener {
    public static final String TAG = BiometricConfigFragment.class.getSimpleName();

    public TextView instructionText;
    public EditText passwordEditText;
    public Button verifyPasswordButton;
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached;
     * every use checks for null.
     */
    public BiometricConfigListener listener;
    public SwitchCompat enableBiometricsSwitch;
    /**
     * Created in onCreate; onCreateView and the switch listener use it without a null check, so
     * they rely on onCreate having run first.
     */
    public BiometricAuthManager keyStoreHelper;
    /**
     * Holds the cipher from a successful authentication on API 23 and above, and null otherwise;
     * it is cleared when a new enable attempt starts.
     */
    public Cipher cipher;
    /**
     * Built once in onAttach; the null check there keeps the same instance if the fragment is
     * attached again.
     */
    public BiometricManager biometricManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called, which clears the menu and sets the toolbar
        // title.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_biometric_config, container, false);

        instructionText = (TextView) rootView.findViewById(R.id.instruction_text);

        enableBiometricsSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_biometrics_btn);
        enableBiometricsSwitch.setOnCheckedChangeListener(checkedChangeListener);

        passwordEditText = (EditText) rootView.findViewById(R.id.login_password);
        if (listener != null) {
            listener.bindPasswordField(passwordEditText);
        }

        verifyPasswordButton = (Button) rootView.findViewById(R.id.verify_password_btn);
        verifyPasswordButton.setOnClickListener(verifyClickListener);
        // The password field and verify button stay hidden until biometric authentication
        // succeeds.
        setPasswordFieldVisible(false);

        TextView infoText = (TextView) rootView.findViewById(R.id.information_text);
        infoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fingerprint, 0, 0, 0);

        // The readiness message is shown whether or not the check succeeded.
        Result<Void> readiness = keyStoreHelper.checkBiometricStatus(true);
        instructionText.setText(readiness.getErrorMessage());
        // This programmatic setChecked also fires checkedChangeListener, but the isPressed check
        // there ignores it, so no enable flow starts.
        enableBiometricsSwitch.setChecked(BiometricAuthManager.isFingerprintEnabled());

        return rootView;
    }

    /**
     * Listens to switch changes.
     */
    public final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only touches by the user count; setChecked calls from onCreateView and showError
            // fire this listener too and must not re-enter it.
            if (buttonView.isPressed()) {
                if (isChecked) {
                    passwordEditText.setText("");
                    instructionText.setText("");

                    Result<Void> readiness = keyStoreHelper.checkBiometricStatus(true);
                    instructionText.setText(readiness.getErrorMessage());

                    if (readiness.success) {
                        // The stored flag is cleared before the key is prepared, so any failure
                        // below leaves biometrics disabled.
                        BiometricAuthManager.setFingerprintEnabled(false);
                        Result<Void> keyStatus = keyStoreHelper.prepareKeyStore();

                        if (keyStatus.success) {
                            // Create a key that can only be used after biometric authentication
                            try {
                                // Block mode, key size and padding come from keyConfig; the size
                                // is the bits field that AppUtils.getKeyInfo returns for
                                // keyConfig.state.
                                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("CG_AUTH_KEY",
                                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                        .setBlockModes(keyStoreHelper.keyConfig.path)
                                        .setKeySize(AppUtils.getKeyInfo(keyStoreHelper.keyConfig.state).bits)
                                        .setEncryptionPaddings(keyStoreHelper.keyConfig.mimeType)
                                        .setUserAuthenticationRequired(true);
                                // With a timeout of 0 on API 30 and above, or a validity of -1 on
                                // older versions, the key needs a fresh biometric authentication
                                // for every use.
                                if (Build.VERSION.SDK_INT >= 30) {
                                    builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                                } else {
                                    builder.setUserAuthenticationValidityDurationSeconds(-1);
                                }
                                KeyGenerator generator = KeyGenerator.getInstance(keyStoreHelper.keyConfig.name,
                                        KeyStoreVersion.of(2).type);
                                generator.init(builder.build());
                                generator.generateKey();
                                keyStatus = new Result<>(true);
                            } catch (NoSuchAlgorithmException e) {
                                keyStatus = new Result<>(false,
                                        keyStoreHelper.context.getString(R.string.bio_no_biometrics_enrolled) + " (Algorithm)");
                            } catch (NoSuchProviderException e) {
                                keyStatus = new Result<>(false,
                                        keyStoreHelper.context.getString(R.string.bio_no_biometrics_enrolled) + " (Provider)");
                            } catch (InvalidAlgorithmParameterException e) {
                                keyStatus = new Result<>(false,
                                        keyStoreHelper.context.getString(R.string.bio_no_biometrics_enrolled));
                            }
                            // The flag is set only after the key exists; if generation failed, the
                            // partly set-up key is removed.
                            if (keyStatus.success) {
                                BiometricAuthManager.setFingerprintEnabled(true);
                            } else {
                                keyStoreHelper.disableAndDeleteKey();
                            }
                        }

                        // keyStatus is false here if either prepareKeyStore or key generation
                        // failed, and then the prompt is skipped.
                        if (keyStatus.success) {
                            boolean result;

                            if (BiometricAuthManager.isBiometricSupported()) {
                                // Drops any cipher left from an earlier attempt; a new one is
                                // stored only by onAuthSucceeded.
                                cipher = null;

                                // On M and above use the crypto-object flow
                                Cipher encryptCipher = keyStoreHelper.createCipher(Cipher.ENCRYPT_MODE, null);

                                if (encryptCipher != null) {
                                    // True means the prompt is showing or was already showing; the
                                    // real outcome arrives later through the auth callbacks.
                                    result = biometricManager.authenticate((AppCompatActivity) getActivity(), encryptCipher);
                                } else {
                                    showError(getString(R.string.bio_has_been_disabled));
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                            if (result) {
                                // This text is only an interim status while the prompt is open.
                                keyStatus = new Result<>(true, getString(R.string.bio_ok_enable_biometric_auth));
                            } else {
                                keyStatus = new Result<>(false, getString(R.string.bio_error_enable_biometric_auth));
                            }
                        }
                        String message = keyStatus.getErrorMessage();
                        if (keyStatus.success) {
                            instructionText.setText(message);
                        } else {
                            // On failure, showError also deletes the key and unchecks the switch.
                            showError(message);
                        }
                    } else {
                        // Trying to enable biometric when it is not enabled in the app settings or device preferences
                        enableBiometricsSwitch.setChecked(false);
                    }
                } else {
                    // clean up
                    instructionText.setText("");
                    // Turning the switch off goes through showError with an empty message, which
                    // deletes the key and shows the press-switch prompt.
                    showError("");
                }
            }
        }
    };

    /**
     * Listens to password verification button.
     */
    public final View.OnClickListener verifyClickListener = new ClickHandler(this, 1);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement BiometricConfigListener, or attaching throws.
        if (context instanceof BiometricConfigListener) {
            listener = (BiometricConfigListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        // BiometricManager also requires the activity to implement BiometricServicesListener and
        // reports prompt results to the activity, not to this fragment directly.
        if (biometricManager == null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                biometricManager = new BiometricManager((AppCompatActivity) activity);
            } else {
                throw new RuntimeException("Activity must implement AppCompatActivity");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView in the fragment lifecycle, so the view code can use the helper.
        keyStoreHelper = new BiometricAuthManager(getContext());
    }

    @Override
    public void onAuthSucceeded(Cipher cipher) {
        instructionText.setText(getString(R.string.bio_type_login_password));

        // Below API 23 the returned cipher is dropped and null is stored.
        this.cipher = (Build.VERSION.SDK_INT < 23) ? null : cipher;

        // Any exception while showing the password field is swallowed, so the instruction text set
        // above stays as it is.
        try {
            BiometricConfigFragment.this.setPasswordFieldVisible(true);
        } catch (Exception ignore1) {
        }
    }

    @Override
    public void onAuthFailed() {
        // One unrecognised attempt ends the setup: showError cancels the prompt and deletes the
        // key.
        showError(getString(R.string.bio_authentication_failed_config));
    }

    @Override
    public void onAuthError(int errorCode, CharSequence errString) {
        // Errors are ignored if no biometricManager exists.
        if (biometricManager != null) {
            String message;
            // The three cancel codes give the cancellation message; any other code gives the
            // generic error, then a line break and the system text.
            switch (errorCode) {
                case 5: // ERROR_CANCELED
                case 10: // ERROR_USER_CANCELED
                case 13: // ERROR_NEGATIVE_BUTTON
                    message = getString(R.string.bio_authentication_cancelled);
                    break;
                default:
                    message = getString(R.string.bio_authentication_error) + "\n" + errString.toString();
            }

            showError(message);
        }
    }

    /**
     * Resets the configuration after an error: clears and hides the password input, cancels any
     * running authentication, deletes the key and sets the toggle switch to false.
     * @param message message to display in the instruction text view
     */
    public final void showError(String message) {
        // Steps run in this order: clear and hide the input, cancel the prompt, delete the key,
        // then uncheck the switch and set the text.
        this.passwordEditText.setText("");
        this.setPasswordFieldVisible(false);
        // Make sure authentication cancelled so only one event occurs
        if (biometricManager != null) {
            biometricManager.cancelAuthentication();
        }

        keyStoreHelper.disableAndDeleteKey();

        try {
            // If this action fails, simply ignore
            enableBiometricsSwitch.setChecked(false);
        } catch (Exception ignore1) {
        }
        try {
            // An empty message shows the press-switch prompt; a null message throws here, the
            // exception is swallowed and the text stays unchanged.
            if (message.isEmpty()) {
                instructionText.setText(getString(R.string.bio_press_switch_to_enable));
            } else {
                instructionText.setText(message);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Controls the visibility of the password input layout.
     * @param visible When true makes the password input layout visible
     */
    public final void setPasswordFieldVisible(boolean visible) {
        if (visible) {
            passwordEditText.setVisibility(View.VISIBLE);
            verifyPasswordButton.setVisibility(View.VISIBLE);
            // Focus moves to the password field so the user can type straight away.
            passwordEditText.requestFocus();
        } else {
            passwordEditText.setVisibility(View.GONE);
            verifyPasswordButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared, so this screen shows no option items.
        menu.clear();

        if (listener != null) {
            listener.setToolbarTitle(R.string.title_section_bio_auth, true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this fragment never consumes the back press itself.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fingerprint settings are synced when the fragment is destroyed, and any open prompt
        // is cancelled.
        BiometricAuthManager.syncFingerprintSettings();
        if (biometricManager != null) {
            biometricManager.cancelAuthentication();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The prompt is cancelled on pause only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            if (biometricManager != null) {
                // Make sure authentication cancelled so only one event occurs
                biometricManager.cancelAuthentication();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The password field is cleared on each resume.
        passwordEditText.setText("");
    }

    /**
     * Contract the host activity must implement; it is checked in onAttach.
     */
    public interface BiometricConfigListener {
        void setToolbarTitle(int resId, boolean displayBackButton);
        void bindPasswordField(EditText editText);
    }
}
