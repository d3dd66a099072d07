package com.zenvaria.codeguard;

import java.security.KeyStore;

/**
 * A keystore format: version 1 is the app's key file (the platform's default keystore type),
 * version 2 the AndroidKeyStore, whose name is also the provider name for its key generator.
 */
public final class KeyStoreVersion {
    public final int version;
    public final String type;

    private KeyStoreVersion(int version, String type) {
        this.version = version;
        this.type = type;
    }

    /** The format the key file is written in; stored as version.ksVersion. */
    public static KeyStoreVersion current() {
        // Only version 1 is written, while of still accepts 2, so files that name version 2 pass
        // the check in readHeader.
        return of(1);
    }

    public static KeyStoreVersion of(int version) {
        switch (version) {
            case 1:
                return new KeyStoreVersion(1, KeyStore.getDefaultType());
            case 2:
                return new KeyStoreVersion(2, "AndroidKeyStore");
            default:
                // Any other number, 0 included, is rejected; readHeader catches this and reports
                // it as code 26.
                throw new IllegalArgumentException("Illegal keystore version");
        }
    }
}
