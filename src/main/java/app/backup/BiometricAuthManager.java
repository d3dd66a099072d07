/*
 * Decides whether biometric login can be offered and keeps the stored preference in line with what
 * the device supports. It also manages the keystore entry "CG_AUTH_KEY" that ciphers are built
 * from. checkBiometricStatus is the main entry point: it first reconciles the enabled flag with
 * the stored fingerprint data, then checks the OS level, the BiometricManager result for strong
 * biometrics and whether the lock screen is secure, and returns a Result carrying a user-facing
 * message. Most failure paths turn the preference off, which through setFingerprintEnabled also
 * clears the stored data. createCipher reads its key from the same keystore alias that
 * deleteAuthKey and prepareKeyStore remove.
 */
package app.backup;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.KeyStoreVersion;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BiometricAuthManager {

    public final Context context;
    /**
     * Its parent field supplies the transformation string passed to Cipher.getInstance.
     */
    public final CipherConfig keyConfig;

    public BiometricAuthManager(Context context) {
        this.context = context;
        keyConfig = CipherConfig.create(3, null, null);
    }

    /**
     * A flag that is on with empty data is turned off, and data present while the flag is off is
     * cleared. Afterwards the flag is on only when data exists, and data exists only when the flag
     * is on.
     */
    public static void syncFingerprintSettings() {
        if (isFingerprintEnabled() && !!SettingsFragment.getFingerprintData().isEmpty()) {
            setFingerprintEnabled(false);
        }
        if (!SettingsFragment.getFingerprintData().isEmpty() && !isFingerprintEnabled()) {
            setFingerprintData("");
        }
    }

    /**
     * With changeSettings true the message describes the settings switch. With false the result
     * says whether biometric login may be used, and success then also needs the preference to be
     * on.
     */
    public Result<Void> checkBiometricStatus(boolean changeSettings) {

        Result<Void> authResult;
        String description;
        int errorCode;
        BiometricManager bioMgr;

        try {

            syncFingerprintSettings();

            bioMgr = createBiometricManager();

            // Below API 23 no manager is created, so this branch covers both old OS versions and a
            // null manager.
            if (!isBiometricSupported() || bioMgr == null) {

                setFingerprintEnabled(false);
                description = context.getString(R.string.bio_auth_not_supported_by_os);

                authResult = new Result<>(false, description);

            } else if (Build.VERSION.SDK_INT < 23) {


                setFingerprintEnabled(false);
                description = context.getString(R.string.bio_auth_not_supported_by_os);

                authResult = new Result<>(false, description);

            } else {

                // Only strong biometrics are checked; each status code maps to its own message,
                // and every code other than success ends in a failed result.
                errorCode = bioMgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

                switch (errorCode) {

                    case BiometricManager.BIOMETRIC_SUCCESS:

                        // the user can authenticate
                        // check if secure lock screen is setup
                        KeyguardManager keyguardManager = null;
                        // The keyguard service comes from the application context; a null service
                        // is treated the same as an unsecured lock screen.
                        if (Build.VERSION.SDK_INT >= 23) {
                            keyguardManager = CgApplication.getAppContext()
                                    .getSystemService(KeyguardManager.class);
                        }
                        boolean secureLock1 = keyguardManager != null;
                        if (secureLock1) {
                            secureLock1 = keyguardManager.isKeyguardSecure();
                        }
                        if (!secureLock1) {
                            setFingerprintEnabled(false);
                            description = context.getString(R.string.bio_auth_not_supported_since_lock_screen_not_secured);
                            authResult = new Result<>(false, description);
                        } else {
                            // In settings mode success only reports which way the switch will
                            // flip; the preference itself is not changed here.
                            if (changeSettings) {

                                if (isFingerprintEnabled()) {
                                    description = context.getString(R.string.bio_press_switch_to_disable);
                                } else {
                                    description = context.getString(R.string.bio_press_switch_to_enable);
                                }

                                authResult = new Result<>(true, description);

                            } else {

                                if (!isFingerprintEnabled()) {
                                    description = context.getString(R.string.bio_auth_not_enabled_to_login);

                                    authResult = new Result<>(false, description);

                                } else {
                                    description = context.getString(R.string.bio_auth_enabled_to_login);
                                    authResult = new Result<>(true, description);
                                }
                            }
                        }
                        break;

                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:

                        // The preference is turned off here only when the user is changing
                        // settings; otherwise it is kept.
                        if (changeSettings) {
                            setFingerprintEnabled(false);
                        }
                        description = context.getString(R.string.bio_hw_not_available_try_again_later);

                        authResult = new Result<>(false, description);
                        break;

                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:

                        setFingerprintEnabled(false);
                        description = context.getString(R.string.bio_no_biometrics_enrolled);

                        authResult = new Result<>(false, description);
                        break;

                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:

                        setFingerprintEnabled(false);
                        description = context.getString(R.string.bio_hw_not_available);

                        authResult = new Result<>(false, description);
                        break;

                    case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:

                        setFingerprintEnabled(false);
                        description = context.getString(R.string.bio_security_update_required);

                        authResult = new Result<>(false, description);
                        break;

                    case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:

                        setFingerprintEnabled(false);
                        description = context.getString(R.string.bio_unsupported);

                        authResult = new Result<>(false, description);
                        break;

                    case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:

                        setFingerprintEnabled(false);
                        description = context.getString(R.string.bio_status_unknown);

                        authResult = new Result<>(false, description);
                        break;

                    default:

                        setFingerprintEnabled(false);
                        // For codes not listed above, the raw status code is put into the message.
                        description = context.getString(R.string.bio_auth_not_supported_for_unknown_reason, errorCode);

                        authResult = new Result<>(false, description);
                }
            }
        } catch (Exception e) {

            // Any exception from the checks disables biometric login and is kept in the Result for
            // the caller.
            setFingerprintEnabled(false);
            description = context.getString(R.string.bio_auth_not_supported_by_app);

            authResult = new Result<>(false, description, e);
        }

        return authResult;
    }

    /**
     * Turning the flag off also clears the stored data before the key entry is removed.
     */
    public Result<Void> disableAndDeleteKey() {
        setFingerprintEnabled(false);
        return deleteAuthKey();
    }

    /**
     * In encrypt mode no IV is passed, leaving it to the cipher; any other mode uses keyData as
     * the IV. The method returns null when the transformation is unavailable, the keystore cannot
     * be loaded, or the key or IV is rejected.
     */
    public Cipher createCipher(int createMode, byte[] keyData) {

        Cipher ci = null;
        try {
            ci = Cipher.getInstance(keyConfig.parent);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }
        try {

            KeyStore keyStore = loadKeyStore();

            if (keyStore != null) {

                SecretKey key = (SecretKey) keyStore.getKey("CG_AUTH_KEY", null);

                if (createMode == Cipher.ENCRYPT_MODE) {
                    ci.init(createMode, key);
                } else {
                    ci.init(createMode, key, new IvParameterSpec(keyData));
                }
                return ci;
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException |
                 InvalidAlgorithmParameterException | InvalidKeyException e) {
            return null;
        }
        return null;
    }

    public final KeyStore loadKeyStore() {
        KeyStore keyStore;
        try {

            // The keystore type comes from KeyStoreVersion. load(null) must run before any lookup,
            // and any failure yields null instead of an exception.
            keyStore = KeyStore.getInstance(
                    KeyStoreVersion.of(2).type);
            keyStore.load(null);

        } catch (Exception e) {
            keyStore = null;
        }

        return keyStore;
    }

    /**
     * Loads the keystore and deletes any previous "CG_AUTH_KEY"; fails when the keystore cannot
     * be loaded.
     */
    public final Result<Void> prepareKeyStore() {
        if (loadKeyStore() == null) {
            return new Result<>(false, "KeyStore failure");
        }
        return deleteAuthKey();
    }

    /**
     * Always reports success: a keystore that fails to load, a missing alias and a failed delete
     * are all ignored.
     */
    public final Result<Void> deleteAuthKey() {

        KeyStore keyStore = loadKeyStore();
        if (keyStore != null) {
            try {
                if (keyStore.containsAlias("CG_AUTH_KEY")) {
                    keyStore.deleteEntry("CG_AUTH_KEY");
                }
            } catch (KeyStoreException ignored) {
            }
        }
        return new Result<>(true);
    }

    /**
     * The device counts as capable when strong biometrics work now, when the hardware is only
     * temporarily unavailable, or when none are enrolled yet. Any other status, or an OS below API
     * 23, gives false.
     */
    public static boolean isBiometricAvailable() {
        BiometricManager bioMgr = createBiometricManager();
        if (isBiometricSupported() && bioMgr != null) {
            if (Build.VERSION.SDK_INT >= 23)
            {
                int bioResult = bioMgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

                return bioResult == BiometricManager.BIOMETRIC_SUCCESS
                        || bioResult == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                        || bioResult == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
            }

        }
        return false;
    }

    public static BiometricManager createBiometricManager() {
        // only create biometric manager on Android 6+
        if (isBiometricSupported()) {
            Context ctx = CgApplication.getAppContext();
            return BiometricManager.from(ctx);
        }
        return null;
    }

    public static boolean isBiometricSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isFingerprintEnabled() {
        return SettingsFragment
                .getPreferences()
                .getBoolean("PREF_USE_FINGERPRINT_AUTHENTICATION", false);
    }

    /**
     * Disabling also clears the stored fingerprint data so the two preferences stay paired;
     * enabling leaves the data as it is.
     */
    public static void setFingerprintEnabled(boolean value) {
        SettingsFragment
                .getPreferences()
                .edit()
                .putBoolean("PREF_USE_FINGERPRINT_AUTHENTICATION", value)
                .apply();
        if (!value) {
            setFingerprintData("");
        }
    }

    /**
     * The write goes through apply, and the method returns true whatever happens to it.
     */
    public static boolean setFingerprintData(String val) {

        SettingsFragment
                .getPreferences()
                .edit()
                .putString("PREF_USE_FINGERPRINT_DATA", val)
                .apply();

        return true;

    }
}
