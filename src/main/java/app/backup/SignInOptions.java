/*
 * Serializable set of sign-in choices. Each provider's flags are set only when that provider
 * reports itself available; otherwise they stay false whatever the caller requested.
 */
package app.backup;

import java.io.Serializable;

public class SignInOptions implements Serializable {

    public boolean useBiometric;
    public boolean hasBiometricOption;
    public boolean biometricEnabled;
    public boolean hasFallback;
    public boolean fallbackEnabled;

    public SignInOptions(boolean useLastSignedIn, boolean biometricOption, boolean fallbackOption) {
        useBiometric = useLastSignedIn;
        if (GoogleDriveSigner.isAvailable()) {
            hasBiometricOption = true;
            biometricEnabled = biometricOption;
        }
        if (OneDriveAuthManager.isSupported()) {
            hasFallback = true;
            fallbackEnabled = fallbackOption;
        }
    }
}
