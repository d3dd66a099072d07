package util;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.zenvaria.codeguard.CgApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.FileRecord;

/**
 * Static helpers shared by the whole app: crypto with the cipher configs, Base64 text, toasts,
 * time formatting and the local backup and temp directories.
 */
public final class AppUtils {

    /** A short toast, which is returned (CgMainActivity cancels it). */
    public static Toast showShortToast(Context context, String message) {
        return showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static String formatDate(Date date) {
        return formatDate(date.getTime());
    }


    /** Key size of a key family: keyLength in bytes, bits in bits. */
    public static final class KeyInfo {
        public final int keyLength;
        public final int bits;

        KeyInfo(int keyLength) {
            this.keyLength = keyLength;
            // Bits come from bytes: 16 bytes give 128 bits, 32 give 256.
            this.bits = keyLength * 8;
        }
    }

    /**
     * Shared by createTempFilePath and clearTempFiles. Clearing finds the files only by this
     * prefix and suffix, so both methods must keep using the same pair.
     */
    private static final String TEMP_PREFIX = "restore";
    private static final String TEMP_SUFFIX = ".tmp";

    private AppUtils() {
    }

    // ---------------- crypto ----------------

    /**
     * Family 1 (AES/ECB, old databases) uses 128-bit keys; family 2 (AES/CBC) and family 3 (the
     * AndroidKeyStore biometric key) use 256-bit keys.
     */
    public static KeyInfo getKeyInfo(int family) {
        switch (family) {
            case 1:
                return new KeyInfo(16);
            case 2:
            case 3:
                return new KeyInfo(32);
            // Any other family, 0 included, is refused here before a key is made or used.
            default:
                throw new IllegalArgumentException("Illegal key family");
        }
    }

    public static SecretKey generateKey(int family) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(getKeyInfo(family).bits);
        return generator.generateKey();
    }

    /** Key index 1 is the user key (thumbnail), 2 the app key (data). */
    public static Key getCipherParams(int index, FileRecord config) {
        // Any index other than 1 gets the data key, not only 2. config.name is passed as the key's
        // algorithm name.
        return new SecretKeySpec(index == 1 ? config.thumbnail : config.data, config.name);
    }

    /** AES key from a shared secret: the secret's bytes, cut or zero-padded to 16 bytes. */
    public static Key createKey(byte[] secret) {
        // For instance, a 10-byte secret gets 6 zero bytes appended, and a 20-byte one loses its
        // last 4.
        return new SecretKeySpec(Arrays.copyOf(secret, 16), "AES");
    }

    /** Key for a password: SHA-256 applied iterations times to the UTF-8 password. */
    public static SecretKey deriveKey(int iterations, String password) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = password.getBytes(StandardCharsets.UTF_8);
        // With 1 or more iterations the key is 32 bytes. With 0 it is the raw password bytes, and
        // an empty password then makes SecretKeySpec throw.
        for (int i = 0; i < iterations; i++) {
            hash = digest.digest(hash);
        }
        return new SecretKeySpec(hash, "AES");
    }

    /** With an IV the result is the random IV followed by the ciphertext. */
    public static byte[] encrypt(CipherConfig config, Key key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // config.parent names the transformation; config.isDirectory decides whether an IV is
        // made.
        Cipher cipher = Cipher.getInstance(config.parent);
        if (!config.isDirectory) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        // config.flags is the IV length in bytes. For example, a 16-byte IV and 32 bytes of
        // ciphertext give 48 bytes out.
        byte[] iv = new byte[config.flags];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // copyOf keeps the IV at the front and leaves room for the ciphertext after it.
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }

    /**
     * Inverse of encrypt(CipherConfig, Key, byte[]). parent, isDirectory and flags must match the
     * values used to encrypt, or the result is not the original data.
     */
    public static byte[] decrypt(CipherSpec spec, Key key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(spec.parent);
        if (!spec.isDirectory) {
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        // The first spec.flags bytes are the IV. Data shorter than that is rejected by
        // IvParameterSpec with IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, spec.flags));
        return cipher.doFinal(data, spec.flags, data.length - spec.flags);
    }

    /** Base64 of [IV length byte][IV][ciphertext], for a cipher initialised to encrypt. */
    public static String encrypt(Cipher cipher, String text) throws GeneralSecurityException {
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The cipher must use an IV. The length byte lets decrypt skip it: with a 16-byte IV, byte
        // 0 holds 16, bytes 1 to 16 the IV, and the ciphertext starts at byte 17.
        byte[] iv = cipher.getIV();
        byte[] blob = new byte[1 + iv.length + encrypted.length];
        blob[0] = (byte) iv.length;
        System.arraycopy(iv, 0, blob, 1, iv.length);
        System.arraycopy(encrypted, 0, blob, 1 + iv.length, encrypted.length);
        return encode(blob);
    }

    /** Inverse of encrypt(Cipher,String), for a cipher initialised to decrypt with the blob's IV. */
    public static String decrypt(Cipher cipher, String base64) throws GeneralSecurityException {
        byte[] blob = decodeText(base64);
        // This only skips the IV; the cipher must already have been initialised with it, since it
        // is not read here.
        int start = 1 + blob[0];
        return new String(cipher.doFinal(blob, start, blob.length - start), StandardCharsets.UTF_8);
    }

    /** Decrypts an encrypted decimal number; throws on empty or bad input. */
    public static Long decryptLong(int index, CipherSpec spec, String text) throws GeneralSecurityException {
        // index picks the key as in getCipherParams. The plaintext is turned into a String with
        // the platform charset before parsing.
        return Long.parseLong(new String(decrypt(spec, getCipherParams(index, spec), decodeText(text))));
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line, without the line breaks Base64.DEFAULT adds every 76
        // characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeText(String text) {
        // Must use the same flag as encode. Malformed Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(text, Base64.NO_WRAP);
    }

    // ---------------- messages ----------------

    public static Toast showToast(Context context, String message, int duration) {
        // Returned so the caller can cancel it before it times out.
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
        return toast;
    }

    public static Toast showToast(Context context, String message) {
        return showToast(context, message, Toast.LENGTH_LONG);
    }

    public static Toast showToast(Context context, int resId) {
        return showToast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    /** An error message as a long toast, which is returned. */
    public static Toast showError(Context context, String message) {
        return showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    /** The message of a string resource, as a long toast. */
    public static void showMessageRes(Context context, int resId) {
        showMessage(context, resId);
    }

    /** An alert text (an error the user must read), as a long toast. */
    public static void showAlert(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    // ---------------- time ----------------

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String formatDate(long time) {
        // Medium date with short time in the default locale and time zone, so the text differs
        // between devices.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    // ---------------- files ----------------

    /** The local backup folder, in the app's own external files directory. */
    public static File getBackupDirectory() {
        // Only the path: the folder is not created here, and listFiles on it returns null until it
        // exists.
        return new File(CgApplication.getAppContext().getExternalFilesDir(null), "Backups");
    }

    /** A new empty temp file in the cache directory, for a downloaded backup. */
    public static String createTempFilePath() throws IOException {
        return File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, CgApplication.getAppContext().getCacheDir()).getPath();
    }

    public static void clearTempFiles() {
        // listFiles returns null when the cache folder cannot be listed. Failed deletes are passed
        // over, and those files are tried again on the next call.
        File[] files = CgApplication.getAppContext().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(TEMP_PREFIX) && file.getName().endsWith(TEMP_SUFFIX)) {
                    file.delete();
                }
            }
        }
    }

    public static byte[] readFileBytes(String path) throws IOException {
        File file = new File(path);
        // Sized from the length at open. A file that shrinks while being read ends in IOException;
        // bytes added later are not read.
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int done = 0;
            while (done < buffer.length) {
                // read may return fewer bytes than asked, so this loops until the buffer is full.
                int n = in.read(buffer, done, buffer.length - done);
                if (n < 0) {
                    throw new IOException("Unexpected end of file: " + path);
                }
                done += n;
            }
        }
        return buffer;
    }
}
