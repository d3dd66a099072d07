/*
 * Holds one plain text value that it can encrypt into an encoded string or fill from one, using
 * the cipher parameters chosen by a key index.
 */
package app.backup;

import util.AppUtils;

public class CipherText {
    public String value;

    public CipherText() {
        value = "";
    }

    public String encode(int keyIndex, CipherConfig info) {
        try {
            // Any failure while building parameters, encrypting or encoding gives an empty string
            // instead of an exception.
            return AppUtils.encode(AppUtils.encrypt(info, AppUtils.getCipherParams(keyIndex, info), value.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    public final void decode(int keyIndex, CipherSpec info, String encoded) {
        // The value is cleared before decrypting, so an input that cannot be decoded or decrypted
        // leaves it empty rather than stale.
        value = "";
        try {
            value = new String(AppUtils.decrypt(info, AppUtils.getCipherParams(keyIndex, info), AppUtils.decodeText(encoded)));
        } catch (Exception ignored) {
        }
    }

    public int length() {
        return value.length();
    }

    public String trimmed() {
        return value.trim();
    }
}
