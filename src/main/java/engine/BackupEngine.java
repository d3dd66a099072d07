/*
 * Produces and consumes the single-file backup format described below, and merges entries between
 * entry databases. Writing shares static state across calls made in a fixed order: init stores the
 * keystore version and keys, openOutput creates the temp file and records the final name, write
 * streams the content, flush closes and renames the file, and finish clears the state and, on
 * failure, deletes both files. Reading goes through openInput and readHeader, which verifies the
 * file, resolves keys into CgApplication.instance.backgroundExecutor and can extract the database;
 * setLocked(false) discards them afterwards. importEntries and pruneEntries match entries by
 * trimmed name inside one transaction.
 */
package engine;

import android.database.sqlite.SQLiteDatabase;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.KeyStoreVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.spec.SecretKeySpec;

import app.backup.BackupException;
import app.backup.BackupHeader;
import app.backup.BackupState;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.DriveFileInfo;
import app.backup.EntryDatabase;
import app.backup.Result;
import app.backup.ScanState;
import app.backup.SyncItem;
import app.backup.SyncText;
import app.backup.TextTriple;
import app.backup.ValueHolder;
import util.AppUtils;

/**
 * Writes and reads the backup file and merges entries into the database.
 *
 * File layout (big-endian): the tag characters 'C' 'G', the format version byte, a flags byte
 * (1 = database compressed, 2 = no key block), the keystore version, the hash iterations of the
 * password key, the SHA-256 of the user key (password check), the app and user keys encrypted
 * with the password key (AES/CBC), the database file, and the SHA-256 of all of these. Each block
 * is an int length followed by its bytes.
 */
public final class BackupEngine {

    public static final char[] VERSION_TAG = { 'C', 'G' };
    public static final int FORMAT_VERSION = 1;
    public static final String TEMP_DB_NAME = "CodeGuardTemp.db";

    private static final int FLAG_COMPRESSED = 1;
    private static final int FLAG_WITHOUT_KEYS = 2;
    /**
     * Upper bound on a block's declared length, 1 << 28 = 268,435,456 bytes; readBlock rejects
     * anything larger before allocating, so a corrupt length cannot request a huge array.
     */
    private static final int MAX_BLOCK = 1 << 28;

    /**
     * These static fields are shared by the write methods, so a second backup started before
     * finish would overwrite them; init must run before write reads keyStoreVersion and encoder.
     */
    private static int keyStoreVersion;
    private static CipherConfig encoder;
    private static OutputStream output;
    private static File tempFile;
    private static File backupFile;

    private BackupEngine() {
    }

    // ---------------- write ----------------

    /** Takes the keystore version and the keys of the database to back up. */
    public static void init(int keyStoreVersion, CipherConfig encoder) {
        BackupEngine.keyStoreVersion = keyStoreVersion;
        BackupEngine.encoder = encoder;
        // Clearing backupFile keeps getBackupFile from reporting the file of an earlier run.
        backupFile = null;
    }

    /**
     * Opens a temp file in dir for a backup named from the current UTC time, so that names sort
     * newest first.
     */
    public static OutputStream openOutput(File dir) throws BackupException {
        String name;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stamp is year, month, day, hour, minute and second in UTC, zero-padded, so plain
            // string order of the names matches time order; addFiles relies on this.
            name = "CodeGuard-" + format.format(new Date(AppUtils.now())) + ".bkup";
        } catch (Exception e) {
            throw new BackupException(e, e.toString(), 20);
        }
        // The result of mkdirs is not checked; a folder that cannot be created shows up as the
        // FileOutputStream failure below, code 22.
        dir.mkdirs();
        // Two backups started within the same second get the same name; the second is refused with
        // code 21 rather than overwriting the first.
        if (new File(dir, name).exists()) {
            throw new BackupException(null, name, 21);
        }
        try {
            backupFile = new File(dir, name);
            // Content goes to the name plus .tmp and only flush renames it, so a half-written
            // backup never carries the .bkup suffix that addFiles lists.
            tempFile = new File(dir, name + ".tmp");
            output = new FileOutputStream(tempFile);
        } catch (IOException e) {
            throw new BackupException(e, e.toString(), 22);
        }
        return output;
    }

    public static void write(OutputStream out, boolean compressed, boolean withoutKeys) throws BackupException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Every byte written through data also feeds digest, so the trailing checksum covers
            // everything from the tag to the database block.
            DataOutputStream data = new DataOutputStream(new DigestOutputStream(out, digest));
            data.writeByte(VERSION_TAG[0]);
            data.writeByte(VERSION_TAG[1]);
            data.writeByte(FORMAT_VERSION);
            // Flag byte examples: compressed and without keys gives 1 | 2 = 3, compressed only
            // gives 1, and neither gives 0.
            data.writeByte((compressed ? FLAG_COMPRESSED : 0) | (withoutKeys ? FLAG_WITHOUT_KEYS : 0));
            data.writeInt(keyStoreVersion);
            int iterations = CgApplication.instance.getDatabase().getHashIterations();
            data.writeInt(iterations);
            // The header before this block is 12 bytes (2 tag, 1 version, 1 flags, 4 keystore
            // version, 4 iterations); this block is 4 length bytes plus the 32-byte hash of the
            // user key, which lets a reader check a key without decrypting anything.
            writeBlock(data, MessageDigest.getInstance("SHA-256").digest(encoder.thumbnail));
            // Without keys an empty block is written, which unwrapKeys cannot open, so such a file
            // can only be opened with the session keys.
            byte[] keys = new byte[0];
            if (!withoutKeys) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                DataOutputStream keyData = new DataOutputStream(plain);
                writeBlock(keyData, encoder.data);
                writeBlock(keyData, encoder.thumbnail);
                // The plaintext is two length-prefixed blocks, app key then user key, encrypted
                // with CipherConfig.create(2, ...) under the key derived from pendingText with the
                // iteration count stored above.
                keys = AppUtils.encrypt(CipherConfig.create(2, null, null),
                        AppUtils.deriveKey(iterations, CgApplication.instance.pendingText), plain.toByteArray());
            }
            writeBlock(data, keys);
            byte[] db = AppUtils.readFileBytes(CgApplication.instance.getDatabase().getDatabaseFilePath());
            if (compressed) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
                deflater.write(db);
                deflater.close();
                db = packed.toByteArray();
            }
            writeBlock(data, db);
            // The digest is written straight to out after flushing, so it is not itself hashed;
            // readHeader takes its digest at the same point.
            data.flush();
            out.write(digest.digest());
        } catch (Exception e) {
            // Any failure, including a null encoder when init was not called, is reported as code
            // 6.
            throw new BackupException(e, e.toString(), 6);
        }
    }

    /** Closes the temp file and gives it the backup name. */
    public static void flush() throws BackupException {
        try {
            output.flush();
            output.close();
            output = null;
        } catch (IOException e) {
            throw new BackupException(e, e.toString(), 7);
        }
        // renameTo returns false instead of throwing; this becomes code 23, and the temp file
        // stays until finish(true) deletes it.
        if (!tempFile.renameTo(backupFile)) {
            throw new BackupException(null, backupFile.getPath(), 23);
        }
    }

    /** Ends a backup; a failed one leaves no file behind. */
    public static void finish(boolean failed) {
        // output is closed first because the temp file may be deleted next.
        setRunning(false);
        if (failed) {
            if (tempFile != null) {
                tempFile.delete();
            }
            if (backupFile != null) {
                backupFile.delete();
                // Nulling backupFile makes getBackupFile return null after a failed run; after a
                // successful one it keeps returning the new file.
                backupFile = null;
            }
        }
        // encoder is dropped in both cases, so a new backup needs init again.
        encoder = null;
    }

    public static TextTriple getBackupFile() {
        return backupFile == null ? null : new TextTriple(backupFile.getAbsolutePath(), backupFile.getName());
    }

    /** Running while a backup file is open; stopping closes it. */
    public static void setRunning(boolean running) {
        // Only stopping has an effect; close errors are ignored and output is cleared regardless.
        if (!running && output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    // ---------------- read ----------------

    public static InputStream openInput(String path) throws BackupException {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            throw new BackupException(e, e.toString(), 4);
        }
    }

    /**
     * Reads and checks a backup file. The keys to open it come from
     * CgApplication.backgroundExecutor: the session keys (data set), or a password key in
     * thumbnail (data empty). With fallback the password in CgApplication.extraInfo is also tried
     * with the file's own hash iterations. On success backgroundExecutor holds the backup's keys
     * and, with extract, its database is CodeGuardTemp.db.
     */
    public static BackupHeader readHeader(InputStream is, boolean extract, boolean fallback) throws BackupException {
        BackupHeader header = new BackupHeader();
        byte[] keyCheck;
        byte[] keys;
        byte[] db;
        int flags;
        int iterations;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            DataInputStream data = new DataInputStream(new DigestInputStream(is, digest));
            header.versionTag = new char[] { (char) data.readUnsignedByte(), (char) data.readUnsignedByte() };
            if (header.versionTag[0] != VERSION_TAG[0] || header.versionTag[1] != VERSION_TAG[1]) {
                // Error codes used here: 4 wrong tag, 32 other format version, 3 checksum mismatch
                // or truncated file, 17 bad block length, 26 unknown keystore version, 5 any other
                // read failure, 2 no key fits.
                throw new BackupException(null, "Not a backup file", 4);
            }
            header.formatVersion = data.readUnsignedByte();
            if (header.formatVersion != FORMAT_VERSION) {
                throw new BackupException(null, "Backup file version " + header.formatVersion, 32);
            }
            flags = data.readUnsignedByte();
            int ksVersion = data.readInt();
            iterations = data.readInt();
            keyCheck = readBlock(data);
            keys = readBlock(data);
            db = readBlock(data);
            // The digest is taken after the database block and before the stored 32 bytes are
            // read, so it covers exactly what write hashed.
            byte[] sum = digest.digest();
            byte[] stored = new byte[sum.length];
            data.readFully(stored);
            if (!Arrays.equals(sum, stored)) {
                throw new BackupException(null, "Checksum mismatch", 3);
            }
            try {
                // Only versions 1 and 2 pass; because this check comes after the checksum, a
                // damaged file reports code 3 first.
                KeyStoreVersion.of(ksVersion);
            } catch (IllegalArgumentException e) {
                throw new BackupException(e, "Keystore version " + ksVersion, 26);
            }
        } catch (EOFException e) {
            throw new BackupException(e, e.toString(), 3);
        } catch (BackupException e) {
            // Already-classified failures are rethrown unchanged, so the generic handler below
            // does not turn them into code 5.
            throw e;
        } catch (Exception e) {
            throw new BackupException(e, e.toString(), 5);
        } finally {
            try {
                // The stream is closed on every path, success included, so callers must not read
                // from it afterwards.
                is.close();
            } catch (IOException ignored) {
            }
        }
        CipherSpec keyHolder = CgApplication.instance.backgroundExecutor;
        byte[][] found = null;
        // With session keys present, the file is accepted when the hash of the session user key
        // equals the stored check; the key block is not decrypted, so this also works for files
        // written without keys.
        if (keyHolder.data.length > 0) {
            if (Arrays.equals(sha256(keyHolder.thumbnail), keyCheck)) {
                found = new byte[][] { keyHolder.data, keyHolder.thumbnail };
            }
        } else {
            // With no session keys, thumbnail serves as the password key that decrypts the key
            // block.
            found = unwrapKeys(keys, keyHolder.thumbnail, keyCheck);
        }
        if (found == null && fallback) {
            try {
                // The fallback derives a key from extraInfo using the iteration count read from
                // this file; a derivation failure is ignored and ends in code 2.
                found = unwrapKeys(keys, AppUtils.deriveKey(iterations, CgApplication.instance.extraInfo).getEncoded(), keyCheck);
            } catch (Exception ignored) {
            }
        }
        if (found == null) {
            throw new BackupException(null, "Wrong password", 2);
        }
        // From here backgroundExecutor holds the backup's app and user keys in place of what it
        // held before, until setLocked(false) clears them.
        keyHolder.data = found[0];
        keyHolder.thumbnail = found[1];
        if (extract) {
            try {
                File dbFile = CgApplication.getAppContext().getDatabasePath(TEMP_DB_NAME);
                // Any previous temp database is removed first, so no stale data mixes with the
                // extracted file.
                SQLiteDatabase.deleteDatabase(dbFile);
                dbFile.getParentFile().mkdirs();
                InputStream dbData = new ByteArrayInputStream(db);
                // Only the compressed flag is read from flags; the database block is inflated when
                // it is set and copied unchanged otherwise.
                if ((flags & FLAG_COMPRESSED) != 0) {
                    dbData = new InflaterInputStream(dbData);
                }
                FileOutputStream out = new FileOutputStream(dbFile);
                byte[] buf = new byte[4096];
                int n;
                while ((n = dbData.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                out.close();
            } catch (IOException e) {
                throw new BackupException(e, e.toString(), 5);
            }
        }
        return header;
    }

    /** Locked while a restore holds the backup's keys and database; unlocking drops both. */
    public static void setLocked(boolean locked) {
        // Locking has no effect; only unlocking clears backgroundExecutor's bytes and deletes
        // CodeGuardTemp.db.
        if (!locked) {
            CgApplication.instance.backgroundExecutor.clearBytes();
            SQLiteDatabase.deleteDatabase(CgApplication.getAppContext().getDatabasePath(TEMP_DB_NAME));
        }
    }

    /** The local backup files among files, newest first. */
    public static void addFiles(File[] files, ArrayList<DriveFileInfo> out) {
        ArrayList<File> backups = new ArrayList<>();
        for (File file : files) {
            // Only regular files ending in .bkup are listed, which leaves out the .tmp files of
            // unfinished backups.
            if (file.isFile() && file.getName().endsWith(".bkup")) {
                backups.add(file);
            }
        }
        // Descending name order; with the UTC timestamp names from openOutput this puts the newest
        // backup first.
        Collections.sort(backups, (a, b) -> b.getName().compareTo(a.getName()));
        for (File file : backups) {
            String modified = AppUtils.formatDate(file.lastModified());
            out.add(new DriveFileInfo(file.getName(), file.getAbsolutePath(), null, null, modified, modified));
        }
    }

    // ---------------- entries ----------------

    /**
     * Adds the pins and accounts of src (read with srcDecoder), or the given items when src is
     * null, to dst in one transaction. An entry whose name is already in dst is skipped with
     * keepExisting, otherwise it replaces the existing one.
     */
    public static boolean importEntries(EntryDatabase dst, EntryDatabase src, CipherSpec srcDecoder, CipherConfig dstEncoder,
                                        CipherSpec dstDecoder, List<ValueHolder> items, boolean keepExisting) {
        List<ScanState> entries = new ArrayList<>();
        if (src != null) {
            Result<ArrayList<BackupState>> pins = src.getAllPinEntries(srcDecoder);
            Result<ArrayList<SyncItem>> accounts = src.getAllAccounts(srcDecoder);
            // If either list cannot be read, nothing is written and false is returned.
            if (!pins.success || !accounts.success) {
                return false;
            }
            entries.addAll(pins.value);
            entries.addAll(accounts.value);
        } else {
            for (ValueHolder item : items) {
                entries.add(item.value);
            }
        }
        Result<ArrayList<SyncText>> existing = dst.getAllComboEntries(dstDecoder);
        if (!existing.success) {
            return false;
        }
        // The map is built once before any insert. Names are trimmed, so " Bank" and "Bank" count
        // as one. If dst holds two entries with the same name, the later one in the list is kept.
        Map<String, SyncText> byName = new HashMap<>();
        for (SyncText entry : existing.value) {
            byName.put(entry.header.value.trim(), entry);
        }
        boolean success = false;
        dst.beginTransaction();
        try {
            for (ScanState entry : entries) {
                SyncText old = byName.get(entry.header.value.trim());
                if (old != null) {
                    if (keepExisting) {
                        continue;
                    }
                    deleteEntry(dst, old);
                }
                // BackupState entries go to insertPin, and every other entry is cast to SyncItem
                // for insertAccount.
                Result<?> result = entry instanceof BackupState ? dst.insertPin(dstEncoder, (BackupState) entry)
                        : dst.insertAccount(dstEncoder, (SyncItem) entry);
                if (!result.success) {
                    // An early return skips markTransactionSuccessful, but the finally block still
                    // ends the transaction without that mark.
                    return false;
                }
            }
            dst.markTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            // An exception during a delete or an insert also ends the transaction unmarked and
            // gives false.
            success = false;
        } finally {
            dst.endTransaction();
        }
        return success;
    }

    /** Deletes every entry of the session database whose name is not among items. */
    public static void pruneEntries(CipherSpec decoder, List<ValueHolder> items) {
        EntryDatabase db = CgApplication.instance.getDatabase();
        Set<String> names = new HashSet<>();
        for (ValueHolder item : items) {
            names.add(item.value.header.value.trim());
        }
        Result<ArrayList<SyncText>> existing = db.getAllComboEntries(decoder);
        if (!existing.success) {
            // When the session entries cannot be read, nothing is deleted.
            return;
        }
        db.beginTransaction();
        try {
            for (SyncText entry : existing.value) {
                if (!names.contains(entry.header.value.trim())) {
                    deleteEntry(db, entry);
                }
            }
            // There is no catch here: an exception from a delete ends the transaction unmarked and
            // propagates to the caller.
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void deleteEntry(EntryDatabase db, SyncText entry) {
        String[] itemId = { String.valueOf(entry.startTime) };
        // startTime is the itemID used in both tables; total == 1 selects the pin table and any
        // other value the account table, and that row is deleted before the item row.
        db.database.delete(entry.total == 1 ? "pin" : "account", "itemID = ?", itemId);
        db.database.delete("item", "itemID = ?", itemId);
    }

    // ---------------- helpers ----------------

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        // Block layout is a 4-byte big-endian length followed by the bytes, so a 32-byte hash
        // takes 36 bytes.
        out.writeInt(block.length);
        out.write(block);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException, BackupException {
        int length = in.readInt();
        // A negative or over-limit length is rejected with code 17 before any allocation.
        if (length < 0 || length > MAX_BLOCK) {
            throw new BackupException(null, "Block length " + length, 17);
        }
        byte[] block = new byte[length];
        // readFully throws EOFException when the data ends early; readHeader maps this to code 3
        // and unwrapKeys to null.
        in.readFully(block);
        return block;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            // On failure an empty array is returned, which never equals a 32-byte check, so the
            // key is simply rejected.
            return new byte[0];
        }
    }

    /** The app and user keys from the key block, or null when key does not open it. */
    private static byte[][] unwrapKeys(byte[] keys, byte[] key, byte[] keyCheck) {
        // An empty key block, as in a file written without keys, or an empty key cannot open
        // anything.
        if (keys.length == 0 || key.length == 0) {
            return null;
        }
        try {
            // Any exception from decrypting or parsing with the wrong key yields null; output that
            // does decrypt is still rejected unless the hash of its user key matches keyCheck.
            byte[] plain = AppUtils.decrypt(CipherSpec.create(2, null, null), new SecretKeySpec(key, "AES"), keys);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            byte[][] found = { readBlock(in), readBlock(in) };
            return Arrays.equals(sha256(found[1]), keyCheck) ? found : null;
        } catch (Exception e) {
            return null;
        }
    }
}
