/*
 * Checks the backup-file manager screen against the local backup directory. The test makes twelve
 * copies of one real backup under day-numbered names and opens the screen from drawer row 3. It
 * then deletes files by each delete mode, by a marked checkbox and by tapping a row, and checks
 * the result toast, the screen list and the files on disk after every step. The helpers chain:
 * deleteWithMode picks a mode, deleteAndWait presses delete and confirms, confirm waits for a
 * fresh toast, and assertDeleted compares the toast and the remaining days.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.DriveFileInfo;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ManageBackupFilesTest extends BackupTestBase {

    ManageBackupFilesFragment screen;

    @Test
    public void listsNewestFirstAndDeletesByModeMarkTapAndCountsFailures() throws Exception {
        start("secret1", true);
        addPin("Bank", "1234");
        File made = backup();
        // Days start at 10, so every name has a two-digit day; the names then sort in time order,
        // and assertDeleted can read the day at a fixed offset.
        for (int day = 10; day <= 21; day++) {
            Files.copy(made.toPath(), new File(AppUtils.getBackupDirectory(), "CodeGuard-202501" + day + "-120000.bkup").toPath());
        }
        // The original backup is removed so that only the twelve dated copies are on disk for the
        // list to show.
        made.delete();
        drawer(3);
        main.findViewById(R.id.manage_backups_btn).performClick();
        AppTestSupport.idle();
        screen = shown(ManageBackupFilesFragment.TAG);
        waitFor(() -> screen.backupFiles != null && screen.backupFiles.size() == 12);
        assertEquals("CodeGuard-20250121-120000.bkup", screen.backupFiles.get(0).name);
        assertEquals("CodeGuard-20250110-120000.bkup", screen.backupFiles.get(11).name);

        // Mode 1 on twelve files removes the two oldest and keeps ten; mode 0 on those ten removes
        // five and keeps five.
        deleteWithMode(1, 2, "21,20,19,18,17,16,15,14,13,12");
        deleteWithMode(0, 5, "21,20,19,18,17");
        deleteWithMode(0, 0, "21,20,19,18,17");  // five files, keep five: nothing to delete

        screen.deleteModeSpinner.setSelection(2);
        AppTestSupport.idle();
        // Mode 2 deletes only marked files: ticking row 1 (day 20) makes it the single file
        // removed.
        row(1).itemView.findViewById(R.id.file_selected).performClick();
        deleteAndWait();
        assertDeleted(1, "21,19,18,17");

        // Tapping a row opens a dialog for that one file; row 2 is now day 18, which the dialog's
        // name field must show.
        row(2).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("CodeGuard-20250118-120000.bkup", ((TextView) dialog.findViewById(R.id.file_name)).getText().toString());
        confirm(dialog);
        assertDeleted(1, "21,19,17");

        // The newest file is removed outside the app, so mode 3 (all files) can delete only two of
        // the three, and the toast reports one not deleted.
        new File(screen.backupFiles.get(0).file).delete();  // gone behind the app's back
        screen.deleteModeSpinner.setSelection(3);
        deleteAndWait();
        assertEquals(main.getString(R.string.no_of_backups_not_deleted) + " 1", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BackupTestBase.backupFiles().size());
    }

    /**
     * Without measure and layout the RecyclerView binds no rows, and
     * findViewHolderForAdapterPosition would return null; the 4000-pixel height leaves room for
     * every row.
     */
    RecyclerView.ViewHolder row(int position) {
        RecyclerView list = main.findViewById(R.id.file_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    void deleteWithMode(int mode, int deleted, String left) {
        screen.deleteModeSpinner.setSelection(mode);
        deleteAndWait();
        assertDeleted(deleted, left);
    }

    void deleteAndWait() {
        screen.deleteButton.performClick();
        AppTestSupport.idle();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /**
     * The toast is reset first, so the wait ends on the toast from this confirmation rather than
     * one left over from an earlier step.
     */
    void confirm(AlertDialog dialog) {
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** The result message, and the days of the files left, newest first, on the screen and on disk. */
    void assertDeleted(int deleted, String left) {
        // When nothing was deleted a separate message is expected, with no count appended.
        assertEquals(deleted == 0 ? main.getString(R.string.no_backup_files_deleted_info)
                : main.getString(R.string.no_of_backups_deleted) + " " + deleted, ShadowToast.getTextOfLatestToast());
        waitFor(() -> screen.backupFiles.size() == left.split(",").length);
        List<String> days = new ArrayList<>();
        for (DriveFileInfo file : screen.backupFiles) {
            // Characters 16 and 17 follow the 16-character "CodeGuard-" plus year-and-month prefix
            // and hold the day, so a file with day 21 gives "21".
            days.add(file.name.substring(16, 18));
        }
        assertEquals(left, String.join(",", days));
        assertEquals(days.size(), BackupTestBase.backupFiles().size());
    }
}
