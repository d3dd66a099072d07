package com.zenvaria.codeguard;

import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Used to encapsulate the biometric authentication APIs.
 */
public class BiometricManager {
    public BiometricPrompt prompt;
    public final BiometricServicesListener listener;
    public boolean authenticating;

    /**
     * Constructor.
     *
     * @param activity An instance of the class that implements BiometricServicesListener.
     */
    public BiometricManager(AppCompatActivity activity) {
        // The listener comes from the activity rather than the fragment. The activity must
        // implement BiometricServicesListener or construction throws.
        if (activity instanceof BiometricServicesListener) {
            this.listener = (BiometricServicesListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement CgBiometricManager.BiometricServicesListener");
        }
    }

    /**
     * @param activity the host Activity.
     * @param cipher   Crypto object instance on which the authenticate() is called.
     * @return true if the prompt is shown or already showing; otherwise false
     */
    public boolean authenticate(AppCompatActivity activity, Cipher cipher) {
        // While a prompt is in progress this returns true and does nothing, so repeated taps
        // cannot stack prompts.
        if (authenticating) {
            return true;
        }
        final boolean result = true;
        try {
            // Any earlier prompt is cancelled first, so only one authentication event can reach
            // the listener.
            cancelAuthentication();

            // The prompt is created lazily once and reused. It stays bound to the activity that
            // was passed the first time.
            if (prompt == null) {
                createPrompt(activity);
            }

            String title = activity.getString(R.string.bio_auth_dlg_title);
            String subTitle = activity.getString(R.string.bio_auth_dlg_subtitle);
            String description = activity.getString(R.string.bio_auth_dlg_description);
            String negativeButtonText = activity.getString(R.string.cancel);

            if (TextUtils.isEmpty(title)) {
                throw new IllegalArgumentException("Title must be set and non-empty.");
            }
            if (TextUtils.isEmpty(negativeButtonText)) {
                throw new IllegalArgumentException("Negative text must be set and non-empty.");
            }
            TextUtils.isEmpty(negativeButtonText);

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subTitle)
                    .setDescription(description)
                    .setNegativeButtonText(negativeButtonText)
                    .setConfirmationRequired(true)
                    .build();

            // Once the authentication object has been set up show the system provide authentication
            // dialog
            prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            // The flag is set only after authenticate returns. Any exception above leaves it false
            // and returns false.
            authenticating = true;
        } catch (final Exception ignored) {
            return false;
        }
        return result;
    }

    /**
     * Cancels a running authentication, if any.
     */
    public void cancelAuthentication() {
        try {
            if (prompt != null) {
                // The flag is cleared before the prompt is cancelled, so it resets even when no
                // prompt is showing.
                authenticating = false;
                prompt.cancelAuthentication();
            } else {
                authenticating = false;
            }
        } catch (final Exception ignore1) {
        }
    }

    /**
     * Creates the authentication object.
     *
     * @return always true.
     */
    public final boolean createPrompt(AppCompatActivity activity) {
        Executor executor;
        // On API 28+ the callbacks run on the main thread through the activity's executor. Older
        // versions use the main-thread executor of ContextCompat.
        if (Build.VERSION.SDK_INT >= 28) {
            executor = activity.getMainExecutor();
        } else {
            executor = ContextCompat.getMainExecutor(activity);
        }

        // Setup the authentication object with the call-back
        prompt = new BiometricPrompt(
                activity, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // prompt error during setup/authentication
                authenticating = false;
                if (listener != null) {
                    listener.onAuthError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (listener != null) {
                    listener.onAuthFailed();
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                authenticating = false;
                // User has been authenticated
                if (listener != null) {
                    Cipher cipher = null;
                    try {
                        BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                        if (cryptoObject != null) {
                            cipher = cryptoObject.getCipher();
                        }
                    } catch (NullPointerException ignore1) {
                    }
                    // If the listener throws NullPointerException with the cipher, it is called
                    // once more with null. A second exception propagates.
                    try {
                        listener.onAuthSucceeded(cipher);
                    } catch (NullPointerException ignore1) {
                        listener.onAuthSucceeded(null);
                    }
                }
            }
        }
        );
        return true;
    }

    public interface BiometricServicesListener {
        void onAuthFailed();

        void onAuthError(int errorCode, CharSequence errString);

        void onAuthSucceeded(Cipher cipher);
    }
}
