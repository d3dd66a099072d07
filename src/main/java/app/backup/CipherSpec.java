/*
 * Builds decryption parameter sets on top of FileRecord, chosen by a mode number. getModeCategory
 * maps modes 1 and 2 to 1, modes 3 and 4 to 2, and any other value to 0.
 */
package app.backup;

import android.os.Build;

import javax.crypto.Cipher;

public class CipherSpec extends FileRecord {
    public static int getModeCategory(int mode) {
        switch (mode) {
            case 1:
            case 2:
                return 1;
            case 3:
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Every instance passes the constant 2 as the superclass's first argument, whatever mode is
     * given.
     */
    public CipherSpec(int mode, String algorithmName, String modeName, String paddingName,
                      String transformation, int opmode, boolean caching, int ivLength, int category, byte[] salt,
                      byte[] iv) {
        super(2, algorithmName, modeName, paddingName, transformation, opmode, caching, ivLength, category, salt,
                iv);
    }

    /**
     * Every mode that is built uses Cipher.DECRYPT_MODE. Mode 1 is plain "AES" with no caching, IV
     * length 0 and category 1. Mode 2 is AES/CBC/PKCS5Padding with caching, IV length 16 and
     * category 2. Both keep the salt and iv passed in.
     */
    static public CipherSpec create(int mode, byte[] salt, byte[] iv)
    {
        switch (mode) {
            case 1:
                return new CipherSpec(mode, "AES", "", "", "AES",  Cipher.DECRYPT_MODE,
                                     false, 0, 1, salt, iv);
            case 2:
                return new CipherSpec(mode, "AES", "CBC", "PKCS5Padding",
                                      "AES/CBC/PKCS5Padding",  Cipher.DECRYPT_MODE,
                                      true, 16, 2, salt, iv);
            case 3:
                // Mode 3 exists only on API level 23 and up and returns null below that, so
                // callers must handle null. It passes null for salt and iv, whatever was given.
                return (Build.VERSION.SDK_INT >= 23) ?
                    new CipherSpec(mode, "AES", "CBC", "PKCS7Padding",
                                   "AES/CBC/PKCS7Padding",  Cipher.DECRYPT_MODE,
                                   true, 0, 3, null, null) : null;
            default:
                // Any other mode throws, including 4, which getModeCategory still places in
                // category 2.
                throw new IllegalArgumentException("Illegal decryption type");
        }
    }
}
