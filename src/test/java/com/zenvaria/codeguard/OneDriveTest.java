/*
 * Drives the OneDrive features end to end against a local Graph server whose items are JSON files
 * in a temporary directory. Each test seeds that directory with put, starts the app through the
 * shared base, and then checks the directory, the screens and the toasts or dialogs. The server is
 * started before each test and stopped after it, and its root is published as a system property;
 * the cancel property is cleared too, so no test inherits another's setting. The helpers open the
 * account page, the folder manager, a folder's row and the backup with the OneDrive copy ticked,
 * each waiting until the screen has settled.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import local.GraphServer;

/** OneDrive jobs against the local Graph stand-in (local.GraphServer) and the MSAL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest extends BackupTestBase {
    File graphDir;
    GraphServer graph;

    @Before
    public void startGraph() throws Exception {
        // Each test gets a fresh, empty directory, so items from one test never appear in the
        // next.
        graphDir = Files.createTempDirectory("graph").toFile();
        graph = new GraphServer(graphDir, 0);
        System.setProperty("codeguard.graph.root", graph.root());
    }

    @After
    public void stopGraph() {
        graph.stop();
        // Both properties are cleared here, even though only one test sets the cancel flag, so a
        // failure in that test cannot leave sign-in cancelled for the rest.
        System.clearProperty("codeguard.graph.root");
        System.clearProperty("codeguard.msal.cancel");
    }

    /** The items on the stand-in OneDrive. */
    List<JsonObject> items() throws Exception {
        return jsonFiles(graphDir);
    }

    /** An item put on OneDrive by another device: an app folder in the root, or a backup in parent. */
    void put(String id, String name, String parent, String description) throws Exception {
        // The day digit of lastModifiedDateTime is the name length mod 10: "CodeGuard" (9
        // characters) gives 9 and every 30-character backup name gives 0, so items with names of
        // equal length share a modified time. Root items get a folder facet with a child count of
        // zero.
        Files.write(new File(graphDir, id + ".json").toPath(), ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"parent\":\""
                + parent + "\",\"description\":\"" + description + "\",\"createdDateTime\":\"2026-01-02T10:00:00.000Z\","
                + "\"lastModifiedDateTime\":\"2026-01-0" + name.length() % 10 + "T10:00:00.000Z\""
                + (parent.equals("root") ? ",\"folder\":{\"childCount\":0}}" : "}")).getBytes());
        // A backup also gets a content file named by its bare id, holding the name's bytes, which
        // the server can return when the backup is downloaded.
        if (!parent.equals("root")) Files.write(new File(graphDir, id).toPath(), name.getBytes());
    }

    /** Settings, OneDrive account page. */
    void openAccountPage() {
        main.showPreferences();
        AppTestSupport.idle();
        PreferenceFragmentCompat settings = shown(SettingsFragment.TAG);
        settings.findPreference(main.getString(R.string.pref_manage_one_drive_key)).performClick();
        AppTestSupport.idle();
    }

    SyncHandler openFolders() {
        openAccountPage();
        main.findViewById(R.id.manage_folders_btn).performClick();
        AppTestSupport.idle();
        SyncHandler folders = shown(SyncHandler.TAG);
        // The list counts as loaded once the progress spinner is gone and at least one folder has
        // arrived.
        waitFor(() -> folders.progressSpinner.getVisibility() == View.GONE && !folders.folders.isEmpty());
        return folders;
    }

    View row(SyncHandler folders, String id) {
        RecyclerView list = main.findViewById(R.id.folder_list_view);
        for (int i = 0; i < folders.folders.size(); i++) {
            // Rows are matched by item id, because several folders can share the name CodeGuard.
            if (!folders.folders.get(i).itemId.equals(id)) continue;
            list.scrollToPosition(i);
            // Scrolling only requests a layout; idling the main looper lets it run, so the row's
            // view holder exists before it is looked up.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.findViewHolderForAdapterPosition(i).itemView;
        }
        // A null result means no folder with that id is in the list.
        return null;
    }

    /** Backup screen with "copy to OneDrive" ticked; waits for the result (a toast or a dialog). */
    void backupToOneDrive() {
        drawer(3);
        main.<CheckBox>findViewById(R.id.copy_backup_to_one_drive_cb).setChecked(true);
        // Toasts and dialogs are cleared before the click, so the wait reacts only to this
        // backup's outcome.
        ShadowToast.reset();
        ShadowDialog.reset();
        main.findViewById(R.id.backup_btn).performClick();
        // Since && binds tighter than ||, the wait ends on any toast other than the connecting
        // notice, or on any dialog.
        waitFor(() -> ShadowToast.getLatestToast() != null && !main.getString(R.string.connecting_to_one_drive)
                .equals(ShadowToast.getTextOfLatestToast()) || ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void accountPageSignsInShowsAccountSignsOutAfterAskingAndOpensAllFolders() throws Exception {
        // Eleven app folders are put in the root before sign-in, and the folder list must show all
        // eleven.
        for (int i = 0; i < 11; i++) put("F" + i, "CodeGuard", "root", "");
        start("secret1", true);
        openAccountPage();
        TextView account = main.findViewById(R.id.one_drive_account_txt);
        // Before sign-in the account field is empty, and it is empty again after sign-out is
        // confirmed.
        assertEquals("", account.getText().toString());

        main.findViewById(R.id.sign_in_btn).performClick();
        AppTestSupport.idle();
        assertEquals("local.user@localhost", account.getText().toString());

        main.findViewById(R.id.sign_out_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", account.getText().toString());
        // The folder manager still opens after sign-out.
        main.findViewById(R.id.manage_folders_btn).performClick();
        AppTestSupport.idle();
        SyncHandler folders = shown(SyncHandler.TAG);
        waitFor(() -> folders.folders.size() == 11);
    }

    @Test
    public void backupWithCopyToOneDriveCreatesAppFolderAndUploadsTheFile() throws Exception {
        start("secret1", true);
        backupToOneDrive();
        List<JsonObject> items = items();
        // On an empty drive the backup creates exactly two items: the app folder and the uploaded
        // file inside it.
        assertEquals(2, items.size());
        JsonObject folder = named(items, "CodeGuard");
        JsonObject upload = named(items, ".bkup");
        assertTrue(folder.has("folder"));
        assertEquals(folder.get("id"), upload.get("parent"));
        // The new folder's id is saved as the current OneDrive folder, which later uploads use.
        assertEquals(folder.get("id").getAsString(), SettingsFragment.getOneDriveFolderItemId());
        File local = backupFiles().get(0);
        assertEquals(local.getName(), upload.get("name").getAsString());
        assertTrue(Arrays.equals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(new File(graphDir, upload.get("id").getAsString()).toPath())));
    }

    @Test
    public void restoreFromOneDriveListsTheBackupAndRestoresIt() {
        start("secret1", true);
        addPin("Bank", "1234");
        backupToOneDrive();
        // Local backups are deleted, so the restore can only use the copy on OneDrive.
        for (File f : backupFiles()) f.delete();
        // The extra pin is added after the backup, so a successful restore shows only Bank.
        addPin("Shop", "5678");
        restoreOnlyBackupFrom(R.id.one_drive_btn);
        assertEquals("{Bank=1234}", pins().toString());
    }

    @Test
    public void manageOneDriveBackupFilesListsAllPagesAndDeletesAllButTheFiveNewest() throws Exception {
        put("F1", "CodeGuard", "root", "");
        // Twelve backups carry days 11 to 22 in their names; B8 to B12 have the five latest.
        for (int i = 1; i <= 12; i++) put("B" + i, "CodeGuard-202601" + (10 + i) + "-100000.bkup", "F1", "");
        start("secret1", true);
        drawer(3);
        main.findViewById(R.id.manage_backups_btn).performClick();
        AppTestSupport.idle();
        main.findViewById(R.id.one_drive_btn).performClick();
        RecyclerView list = main.findViewById(R.id.file_list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        ((Spinner) main.findViewById(R.id.delete_mode_spinner)).setSelection(0);
        main.findViewById(R.id.delete_or_trash_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Six items remain: the folder plus the five kept backups.
        assertEquals(6, items().size());
        assertTrue(!new File(graphDir, "B7.json").exists() && new File(graphDir, "B8.json").exists());
    }

    @Test
    public void manageFoldersChoosesTheCurrentFolderAndSetsItsDescription() throws Exception {
        put("F1", "CodeGuard", "root", "old one");
        put("F2", "CodeGuard", "root", "new one");
        start("secret1", true);
        backupToOneDrive();
        // With two app folders on the drive the backup stops at a dialog, and nothing is uploaded
        // or created: still two items.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(2, items().size());

        SyncHandler folders = openFolders();
        assertEquals(2, folders.folders.size());
        assertEquals("old one", ((TextView) row(folders, "F1").findViewById(R.id.folder_description)).getText().toString());
        ((CheckBox) row(folders, "F2").findViewById(R.id.folder_selected)).setChecked(true);
        // Ticking a folder's checkbox makes it the current folder at once, with no separate save.
        assertEquals("F2", SettingsFragment.getOneDriveFolderItemId());
        ((TextView) main.findViewById(R.id.folder_info)).setText("phone backups");
        main.findViewById(R.id.set_folder_info_btn).performClick();
        waitToast(R.string.folder_info_changed_ok);
        assertEquals("phone backups", new Gson().fromJson(new String(Files.readAllBytes(new File(graphDir, "F2.json").toPath())),
                JsonObject.class).get("description").getAsString());

        // Three back-stack pops leave the folder manager, the account page and the settings,
        // returning to the screen the backup starts from.
        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        ShadowDialog.reset();
        backupToOneDrive();
        // The second backup goes into the folder chosen above.
        assertEquals("F2", named(items(), ".bkup").get("parent").getAsString());
    }

    @Test
    public void manageFoldersOpensAFoldersFilesAndDeletesOnlyAnEmptyFolder() throws Exception {
        put("F1", "CodeGuard", "root", "");
        put("B1", "CodeGuard-20260101-100000.bkup", "F1", "");
        put("F2", "CodeGuard", "root", "");
        start("secret1", true);
        SyncHandler folders = openFolders();
        // F1 holds a backup, so its deletion is refused; the empty F2 is deleted.
        row(folders, "F1").findViewById(R.id.delete_folder_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast(R.string.folder_is_not_empty);
        row(folders, "F2").findViewById(R.id.delete_folder_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast(R.string.folder_successfully_deleted);
        assertTrue(new File(graphDir, "F1.json").exists() && !new File(graphDir, "F2.json").exists());

        // After the deletion the list shrinks to one folder, and F1's files screen lists its
        // single backup.
        waitFor(() -> folders.folders.size() == 1);
        row(folders, "F1").findViewById(R.id.manage_files_btn).performClick();
        AppTestSupport.idle();
        RecyclerView list = main.findViewById(R.id.file_list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void cancelledSignInLeavesTheOneDriveBoxUntickedAndEnabled() {
        // The property is set before start, so the sign-in it affects is cancelled on the first
        // attempt.
        System.setProperty("codeguard.msal.cancel", "true");
        start("secret1", true);
        backupToOneDrive();
        assertEquals(main.getString(R.string.one_drive_sign_in_cancelled), ShadowToast.getTextOfLatestToast());
        CheckBox box = main.findViewById(R.id.copy_backup_to_one_drive_cb);
        assertFalse(box.isChecked());
        assertTrue(box.isEnabled());
        // A cancelled sign-in also writes no local backup file.
        assertTrue(backupFiles().isEmpty());
    }

    @Test
    public void graphServerErrorEndsTheBackupWithTheErrorDialogAndAsksForANewSignIn() {
        start("secret1", true);
        // The data directory is empty at this point, so the delete succeeds and the server can no
        // longer serve items; the error dialog must show status 500.
        graphDir.delete();
        backupToOneDrive();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("500"));
        // After the error no token is returned, so the next OneDrive job has to sign in again.
        assertNull(main.getService().acquireToken());
    }
}
