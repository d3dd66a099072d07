/*
 * Maps an encryption type number to the cipher settings used to encrypt or decrypt content, passes
 * them to the FileRecord constructor, and keeps the type number. create builds the configuration,
 * and cipherKind and cipherFamily classify a type. The three accept different ranges, so type 4
 * gets a kind but no configuration or family, and type 3 gets a configuration and a kind but no
 * family.
 */
package app.backup;

import android.os.Build;

// CipherConfig is a struct used to get all the parameters required to
// encrypt or decrypt content according to the crypto primitive to be used.
public class CipherConfig extends FileRecord {
    public int type;

    public CipherConfig(int type,
                 String cipher,
                 String mode,
                 String padding,
                 String transform,
                 int sdkVersion,
                 boolean hasIV,
                 int ivLength,
                 int kind,
                 byte[] key,
                 byte[] iv) {
        // The first FileRecord argument is always 1 here; the type is kept separately in this
        // class.
        super(1, cipher, mode, padding, transform, sdkVersion, hasIV, ivLength, kind, key, iv);
        this.type = type;
    }

    /**
     * Example: create(2, key, iv) yields transform AES/CBC/PKCS5Padding with a 16-byte IV and the
     * given key and IV; type 1 yields plain AES with no IV; any type other than 1 to 3 throws
     * IllegalArgumentException.
     */
    public static CipherConfig create(int encType, byte[] key, byte[] iv)  {
        CipherConfig config = null;
        switch(encType) {
            case 1: {
                config = new CipherConfig(
                        encType,
                        "AES",
                        "",
                        "",
                        "AES",
                        1,
                        false,
                        0,
                        1,
                        key,
                        iv
                );
                break;
            }
            case 2: {
                config = new CipherConfig(
                        encType,
                        "AES",
                        "CBC",
                        "PKCS5Padding",
                        "AES" +
                                "/" +
                                "CBC" +
                                "/" +
                                "PKCS5Padding",
                        1,
                        true,
                        /* ivLength = 16 bytes (128 bits) */
                        16,
                        2,
                        key,
                        iv
                );
                break;
            }
            case 3: {
                // Only available from Android M on; otherwise no config is returned
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    config = new CipherConfig(
                            encType,
                            "AES",
                            "CBC",
                            "PKCS7Padding",
                            "AES" + "/" + "CBC" + "/" + "PKCS7Padding",
                            1,
                            true,
                            0,
                            3,
                            null,
                            null
                    );
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Illegal encryption type");
            }
        }
        return config;
    }

    /**
     * Returns 1 for types 1 and 2, 2 for types 3 and 4, and 0 for anything else instead of
     * throwing.
     */
    public static int cipherKind(int enc_type) {
        int kind = 0;
        switch(enc_type) {
            case 1:
            case 2: {
                kind = 1;
                break;
            }
            case 3:
            case 4: {
                kind = 2;
                break;
            }
        }
        return kind;
    }

    public static int cipherFamily(int enc_type) {
        int family;
        switch (enc_type) {
            case 1: {
                family = 1;
                break;
            }
            case 2: {
                family = 2;
                break;
            }
            default: {
                throw new IllegalArgumentException("Illegal encryption type");
            }
        }
        return family;
    }

}
