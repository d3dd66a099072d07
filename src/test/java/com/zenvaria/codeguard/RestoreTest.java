/*
 * Drives the backup restore screen through its UI and checks what each restore leaves in the
 * database. Each test first creates a backup file with the helpers from the base class, then
 * changes the data or the file. restore() walks the screen and its confirmation dialog. It keeps
 * that dialog in the confirm field, so assertError can tell when a newer error dialog has replaced
 * it.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.EntryDatabase;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest extends BackupTestBase {

    /** Backup holds A=1111, B=2222; the database then holds A=9999, C=3333. */
    @Test
    public void restoresInReplaceKeepAndEraseModeWithCurrentKeys() {
        // Each of the three modes starts from the same backup of A=1111 and B=2222. Mode 0
        // overwrites A from the backup and keeps C. Mode 1 keeps the current A=9999 and only adds
        // B. Mode 2 drops C, so only the backup's entries remain.
        start("secret1", true);
        addPin("A", "1111");
        addPin("B", "2222");
        backup();
        String[] expected = { "{A=1111, B=2222, C=3333}", "{A=9999, B=2222, C=3333}", "{A=1111, B=2222}" };
        for (int mode = 0; mode < 3; mode++) {
            EntryDatabase db = CgApplication.instance.getDatabase();
            // Both tables are emptied before every mode, so each restore starts from the same two
            // current pins and not from the previous mode's result.
            db.deleteAllEntries("pin");
            db.deleteAllEntries("item");
            addPin("A", "9999");
            addPin("C", "3333");
            restore(mode, "");
            // The toast must begin with the completion message followed by a second line with a
            // fixed prefix. The toast text is also passed as the failure message.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.restore_completed_info) + "\nvCG.1."));
            assertEquals(expected[mode], pins().toString());
        }
        drawer(0);
        // The loop ended with mode 2, which leaves A and B, so the list is expected to reach two
        // entries.
        PinCodeListFragment pinList = shown("f0");
        waitFor(() -> pinList.entries.size() == 2); // the list loads in the background
    }

    @Test
    public void oldMasterPasswordRestoresIntoRecreatedDatabase() {
        start("oldSecret", true);
        addPin("A", "1111");
        backup();
        dropStaticSession();  // a new process; the database and keystore are recreated with another password
        CgApplication.instance.onCreate();
        Context app = RuntimeEnvironment.getApplication();
        // The && short-circuits, so the keystore file is only deleted once the database file was
        // deleted. Both must exist and be removed for the new password to start from scratch.
        assertTrue(app.deleteDatabase("CodeGuard.db") && new File(app.getFilesDir(), "CGKeyStore").delete());
        start("newSecret", true);
        // The password typed on the restore screen is the one the backup was made under, not the
        // current login password.
        restore(0, "oldSecret");
        assertEquals("{A=1111}", pins().toString());
    }

    @Test
    public void wrongPasswordShowsErrorAndChangesNothing() {
        start("secret1", true);
        addPin("A", "1111");
        backup();
        addPin("C", "3333");
        // Erase mode with a wrong password: if the restore went ahead it would drop C. The
        // unchanged map proves nothing was touched.
        restore(2, "wrong");
        assertError(R.string.invalid_backup_file_password_warn);
        assertEquals("{A=1111, C=3333}", pins().toString());
    }

    /** The file's own checks: a changed byte fails the checksum (3), another format version is refused (32). */
    @Test
    public void damagedFileAndUnknownVersionAreRefused() throws Exception {
        start("secret1", true);
        addPin("A", "1111");
        File file = backup();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Flips the lowest bit of the middle byte, so the content differs by exactly one bit.
            raf.seek(raf.length() / 2);
            int middle = raf.read();
            raf.seek(raf.length() / 2);  // read() moved past the byte
            raf.write(middle ^ 1);
            restore(0, "");
            assertError(R.string.incorrect_backup_file_checksum_warn);
            // Offset 2 is overwritten while the middle byte stays flipped. The expected version
            // error therefore shows the version is refused before the checksum is checked.
            raf.seek(2);
            raf.write(2);
        }
        restore(0, "");
        assertError(R.string.error_invalid_backup_file_version);
        // Neither refused file changed the database.
        assertEquals("{A=1111}", pins().toString());
    }

    /**
     * The confirmation dialog of the latest restore. Comparing against it tells a newly shown
     * error dialog apart from the one already clicked.
     */
    AlertDialog confirm;

    /** Restore screen from the drawer: the newest file, the mode, the password, Restore, Yes. */
    void restore(int mode, String password) {
        drawer(4);
        RestoreFragment screen = shown(RestoreFragment.TAG);
        // Waits until the file list has loaded and the button is enabled. Clicking earlier would
        // find no file to restore.
        waitFor(() -> screen.fileListSpinner.getCount() > 0 && screen.restoreButton.isEnabled());
        screen.restoreModeSpinner.setSelection(mode);
        screen.passwordEdit.setText(password);
        screen.restoreButton.performClick();
        AppTestSupport.idle();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clears earlier toasts, so the wait below only reacts to a toast raised by this restore.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore is done when either a toast appears or an error dialog replaces the
        // confirmation.
        waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != confirm);
    }

    void assertError(int messageId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);  // a progress toast may come first
        // The dialog's text is used as the failure message. startsWith allows details to follow
        // the message.
        assertTrue(message(), message().startsWith(main.getString(messageId)));
    }

    static String message() {
        // Reads the message view of the newest dialog. This fails with an exception if no dialog
        // was ever shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
