package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvaria.codeguard.CgApplication;

import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.backup.BackupException;
import app.backup.BackupState;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.EntryDatabase;
import app.backup.TextTriple;
import util.AppUtils;

/**
 * The backup file: written from the session database, read back with the password, and refused
 * with a wrong password (code 2) or when damaged (code 3).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupEngineTest extends com.zenvaria.codeguard.CgTestCase {

    @Test
    public void backupAndRestore() throws Exception {
        CgApplication app = CgApplication.instance;
        byte[] appKey = AppUtils.generateKey(2).getEncoded();
        byte[] userKey = AppUtils.generateKey(2).getEncoded();
        app.mainExecutor = CipherConfig.create(2, appKey, userKey);
        app.ioExecutor = CipherSpec.create(2, appKey, userKey);
        app.pendingText = "secret";
        EntryDatabase db = app.getSession();
        assertTrue(db.openWritableDatabase());
        BackupState pin = new BackupState();
        pin.header.value = "Bank";
        pin.primary.value = "1234";
        assertTrue(db.insertPin(app.mainExecutor, pin).success);
        db.closeDatabase();

        BackupEngine.init(1, app.mainExecutor);
        BackupEngine.write(BackupEngine.openOutput(AppUtils.getBackupDirectory()), true, false);
        BackupEngine.flush();
        BackupEngine.finish(false);
        TextTriple file = BackupEngine.getBackupFile();
        assertTrue(file.fileName.endsWith(".bkup"));

        assertTrue(db.openWritableDatabase());
        db.deleteAllEntries("pin");
        db.deleteAllEntries("item");
        readWith("wrong", file, 2);
        app.backgroundExecutor.data = new byte[0];
        app.backgroundExecutor.thumbnail = AppUtils.deriveKey(db.getHashIterations(), "secret").getEncoded();
        assertEquals(1, BackupEngine.readHeader(BackupEngine.openInput(file.path), true, false).formatVersion);
        EntryDatabase temp = new EntryDatabase(app, BackupEngine.TEMP_DB_NAME);
        assertTrue(temp.databaseFileExists().success);
        CipherSpec decoder = CipherSpec.create(2, app.backgroundExecutor.data, app.backgroundExecutor.thumbnail);
        assertTrue(BackupEngine.importEntries(db, temp, decoder, app.mainExecutor, app.ioExecutor, null, true));
        temp.closeDatabase();
        BackupEngine.setLocked(false);
        assertEquals("1234", db.getAllPinEntries(app.ioExecutor).value.get(0).primary.value);

        try (RandomAccessFile raf = new RandomAccessFile(file.path, "rw")) {
            raf.seek(raf.length() - 40);
            raf.write(0x55);
        }
        readWith("secret", file, 3);
    }

    private static void readWith(String password, TextTriple file, int code) throws Exception {
        CgApplication app = CgApplication.instance;
        app.backgroundExecutor.data = new byte[0];
        app.backgroundExecutor.thumbnail = AppUtils.deriveKey(app.getSession().getHashIterations(), password).getEncoded();
        try {
            BackupEngine.readHeader(BackupEngine.openInput(file.path), true, false);
            fail();
        } catch (BackupException e) {
            assertEquals(code, e.info.errorCode);
        }
    }
}
