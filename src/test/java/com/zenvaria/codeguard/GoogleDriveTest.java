package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import local.DriveServer;

/** Google Drive jobs against the local Drive stand-in (local.DriveServer), started by each test. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest extends BackupTestBase {
    File driveDir;
    DriveServer drive;

    @Before
    public void startDrive() throws Exception {
        // A new temporary folder per test, so no test sees another's Drive items.
        driveDir = Files.createTempDirectory("drive").toFile();
        drive = new DriveServer(driveDir, 0);
        System.setProperty("codeguard.drive.rootUrl", drive.rootUrl());
    }

    @After
    public void stopDrive() {
        drive.stop();
        // Cleared so no later test inherits this server's address.
        System.clearProperty("codeguard.drive.rootUrl");
    }

    /** Answers the Google sign-in the app started: the stand-in sign-in activity, or a cancel. */
    void signIn(boolean ok) {
        // The next activity the main screen started for a result must be the sign-in hub.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        if (ok) {
            // The hub is run so it sets its result, and that code and data go back to the main
            // screen; a cancel returns RESULT_CANCELED with no data.
            Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
            shadowOf(main).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        } else {
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        }
        AppTestSupport.idle();
    }

    /** The metadata of the files on the stand-in Drive. */
    List<JsonObject> driveFiles() throws Exception {
        return jsonFiles(driveDir);
    }

    /** A file put on Drive by someone else (another device): an app folder, or a backup in parent. */
    void put(String id, String name, String parent, String description) throws Exception {
        // Parent root makes a folder, anything else a .bkup file in that parent; the type text
        // carries its own closing quote so the JSON pieces join. put("f1", "CodeGuard", "root",
        // "old one") writes f1.json with the folder type, parents ["root"] and description "old
        // one".
        String type = parent.equals("root") ? "application/vnd.google-apps.folder\"" : "application/octet-stream\",\"fileExtension\":\"bkup\"";
        // A null description leaves the key out; an empty one writes "".
        Files.write(new File(driveDir, id + ".json").toPath(), ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"mimeType\":\""
                + type + ",\"parents\":[\"" + parent + "\"]," + (description == null ? "" : "\"description\":\"" + description + "\",") + "\"createdTime\":\"2026-01-02T10:00:00.000Z\","
                + "\"modifiedTime\":\"2026-01-03T10:00:00.000Z\",\"owners\":[{\"displayName\":\"Local User\"}],\"ownedByMe\":true}").getBytes());
        // An empty content file beside the metadata completes the item.
        new File(driveDir, id).createNewFile();
    }

    /** Settings, Google Drive page, Manage folders; answers the sign-in it starts. */
    SyncHandler openFolders(boolean signIn) {
        main.showPreferences();
        AppTestSupport.idle();
        PreferenceFragmentCompat settings = shown(SettingsFragment.TAG);
        settings.findPreference(main.getString(R.string.pref_manage_google_drive_key)).performClick();
        AppTestSupport.idle();
        main.findViewById(R.id.manage_folders_btn).performClick();
        AppTestSupport.idle();
        // The sign-in is answered only when the app has no client yet.
        if (main.signInController.client == null) signIn(signIn);
        SyncHandler folders = shown(SyncHandler.TAG);
        // When signed in the wait needs at least one folder on Drive; with none it fails after
        // about ten seconds.
        if (signIn) waitFor(() -> folders.progressSpinner.getVisibility() == android.view.View.GONE && !folders.folders.isEmpty());
        return folders;
    }

    android.view.View row(SyncHandler folders, String id) {
        RecyclerView list = main.findViewById(R.id.folder_list_view);
        // A fixed 1000 by 3000 measure and layout make the RecyclerView bind holders for its rows,
        // which findViewHolderForAdapterPosition needs.
        list.measure(1000 | android.view.View.MeasureSpec.EXACTLY, 3000 | android.view.View.MeasureSpec.EXACTLY);
        list.layout(0, 0, 1000, 3000);
        // The position comes from folders, matched by id; null if no folder has it.
        for (int i = 0; i < folders.folders.size(); i++) {
            if (folders.folders.get(i).folderId.equals(id)) return list.findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    /** Backup screen with "copy to Google Drive" ticked; waits for the completion toast or a new dialog. */
    void backupToDrive() {
        drawer(3);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        main.<android.widget.CheckBox>findViewById(R.id.copy_backup_to_google_drive_cb).setChecked(true);
        main.findViewById(R.id.backup_btn).performClick();
        AppTestSupport.idle();
        if (main.signInController.client == null) signIn(true);
        // A new dialog also ends the wait, covering prompts and error dialogs.
        waitFor(() -> main.getString(R.string.backup_completed_info).equals(ShadowToast.getTextOfLatestToast())
                || ShadowDialog.getLatestDialog() != before);
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void accountPageSignsInShowsAccountAndSignsOutAfterAsking() {
        start("secret1", true);
        main.showPreferences();
        AppTestSupport.idle();
        PreferenceFragmentCompat settings = shown(SettingsFragment.TAG);
        settings.findPreference(main.getString(R.string.pref_manage_google_drive_key)).performClick();
        AppTestSupport.idle();
        TextView account = main.findViewById(R.id.google_sign_in_account_txt);
        assertEquals("", account.getText().toString());

        main.findViewById(R.id.sign_in_btn).performClick();
        signIn(true);
        // Display name, two no-break spaces, then the email.
        assertEquals("Local User \u00A0\u00A0user@localhost", account.getText().toString());

        main.findViewById(R.id.sign_out_btn).performClick();
        // Signing out asks first; the positive button confirms.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast(R.string.google_drive_signed_out);
        assertEquals("", account.getText().toString());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
    }

    @Test
    public void backupWithCopyToDriveCreatesAppFolderAndUploadsTheFile() throws Exception {
        start("secret1", true);
        backupToDrive();
        List<JsonObject> files = driveFiles();
        // From an empty Drive the backup leaves two items, the CodeGuard folder and the upload
        // inside it, byte for byte the local file.
        assertEquals(2, files.size());
        JsonObject folder = named(files, "CodeGuard");
        JsonObject upload = named(files, ".bkup");
        assertEquals("application/vnd.google-apps.folder", folder.get("mimeType").getAsString());
        assertEquals(folder.get("id"), upload.getAsJsonArray("parents").get(0));
        File local = backupFiles().get(0);
        assertEquals(local.getName(), upload.get("name").getAsString());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(new File(driveDir, upload.get("id").getAsString()).toPath())));
    }

    @Test
    public void restoreFromDriveListsTheDriveBackupAndRestoresIt() {
        start("secret1", true);
        addPin("Bank", "1234");
        backupToDrive();
        // With local backups deleted only the Drive copy is listed; Shop, added after the backup,
        // must be gone after the erase restore.
        for (File f : backupFiles()) f.delete();
        addPin("Shop", "5678");
        restoreOnlyBackupFrom(R.id.google_drive_btn);
        assertEquals("{Bank=1234}", pins().toString());
    }

    @Test
    public void manageDriveBackupFilesListsAllPagesAndDeletesAllButTheFiveNewest() throws Exception {
        put("f1", "CodeGuard", "root", "");
        // Zero-padded names such as CodeGuard-20260007-100000.bkup for i = 7 make name order
        // follow i, so b101 to b105 are the five newest.
        for (int i = 1; i <= 105; i++) put("b" + i, String.format("CodeGuard-2026%04d-100000.bkup", i), "f1", "");
        start("secret1", true);
        drawer(3);
        main.findViewById(R.id.manage_backups_btn).performClick();
        AppTestSupport.idle();
        main.findViewById(R.id.google_drive_btn).performClick();
        AppTestSupport.idle();
        signIn(true);
        RecyclerView list = main.findViewById(R.id.file_list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 105);
        ((Spinner) main.findViewById(R.id.delete_mode_spinner)).setSelection(0);
        main.findViewById(R.id.delete_or_trash_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until b100's metadata is gone and five rows remain; b1 must then be gone and b101
        // kept.
        waitFor(() -> !new File(driveDir, "b100.json").exists() && list.getAdapter().getItemCount() == 5);
        assertTrue(!new File(driveDir, "b1.json").exists() && new File(driveDir, "b101.json").exists());
    }

    @Test
    public void manageFoldersListsThemChoosesTheCurrentOneAndSetsItsDescription() throws Exception {
        put("f1", "CodeGuard", "root", "old one");
        put("f2", "CodeGuard", "root", "new one");
        start("secret1", true);
        backupToDrive();
        // Two folders share the name, so the backup stops with a prompt to choose one and uploads
        // nothing.
        assertTrue(dialogText().contains(main.getString(R.string.need_to_select_google_drive_folder_info)));
        assertEquals(2, driveFiles().size());

        SyncHandler folders = openFolders(true);
        assertEquals(2, folders.folders.size());
        assertEquals("old one", ((TextView) row(folders, "f1").findViewById(R.id.folder_description)).getText().toString());
        ((android.widget.CheckBox) row(folders, "f2").findViewById(R.id.folder_selected)).setChecked(true);
        // Ticking a row saves its id at once.
        assertEquals("f2", SettingsFragment.getGoogleDriveFolderId());
        ((TextView) main.findViewById(R.id.folder_info)).setText("phone backups");
        main.findViewById(R.id.set_folder_info_btn).performClick();
        waitToast(R.string.folder_info_changed_ok);
        // The description is written into f2's metadata on Drive.
        assertEquals("phone backups", new Gson().fromJson(new String(Files.readAllBytes(new File(driveDir, "f2.json").toPath())),
                JsonObject.class).get("description").getAsString());

        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        // The reset makes any dialog from the next backup count as new.
        ShadowDialog.reset();
        backupToDrive();
        // With a folder chosen, the upload goes into f2.
        assertEquals("f2", named(driveFiles(), ".bkup").getAsJsonArray("parents").get(0).getAsString());
    }

    @Test
    public void manageFoldersOpensAFoldersFilesAndDeletesOnlyAnEmptyFolder() throws Exception {
        // f1 has no description key and holds one backup; f2 is made the saved folder beforehand.
        put("f1", "CodeGuard", "root", null);
        put("b1", "CodeGuard-20260101-100000.bkup", "f1", "");
        put("f2", "CodeGuard", "root", "Desktop backups");
        start("secret1", true);
        SettingsFragment.setGoogleDriveFolderId("f2");
        SyncHandler folders = openFolders(true);
        assertTrue(((android.widget.CheckBox) row(folders, "f2").findViewById(R.id.folder_selected)).isChecked());
        android.view.View box = row(folders, "f1").findViewById(R.id.folder_selected);
        box.requestFocus();  // focused, as with a keyboard: re-bound rows then swap holders
        box.performClick();  // one tick, and it is the saved folder
        // One click moves the tick from f2 to f1; f1's missing description shows as empty text.
        assertFalse(((android.widget.CheckBox) row(folders, "f2").findViewById(R.id.folder_selected)).isChecked());
        assertEquals("", ((TextView) row(folders, "f1").findViewById(R.id.folder_description)).getText().toString());
        assertEquals("Desktop backups", ((TextView) row(folders, "f2").findViewById(R.id.folder_description)).getText().toString());
        assertEquals("f1", SettingsFragment.getGoogleDriveFolderId());
        row(folders, "f1").findViewById(R.id.folder_selected).performClick();
        // Unticking the saved folder clears the saved id.
        assertNull(SettingsFragment.getGoogleDriveFolderId());
        row(folders, "f1").findViewById(R.id.delete_folder_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // f1 still holds b1, so its deletion is refused.
        waitToast(R.string.folder_is_not_empty);
        row(folders, "f2").findViewById(R.id.delete_folder_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast(R.string.folder_successfully_deleted);
        assertTrue(new File(driveDir, "f1.json").exists() && !new File(driveDir, "f2.json").exists());

        // The list must drop f2 before f1's row is looked up again; its files screen then lists b1
        // alone.
        waitFor(() -> folders.folders.size() == 1);
        row(folders, "f1").findViewById(R.id.manage_files_btn).performClick();
        AppTestSupport.idle();
        RecyclerView list = main.findViewById(R.id.file_list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void cancelledSignInOnTheFoldersPageShowsTheGoogleWording() {
        start("secret1", true);
        openFolders(false);
        assertEquals(main.getString(R.string.sign_in_to_google_drive_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledSignInOnTheRestoreScreenListsTheLocalBackupsAgain() {
        start("secret1", true);
        backup();
        drawer(4);
        Spinner files = main.findViewById(R.id.file_list_spinner);
        waitFor(() -> files.getCount() == 1);
        main.findViewById(R.id.google_drive_btn).performClick();
        AppTestSupport.idle();
        // Switching to Drive empties the file list while sign-in is pending.
        assertEquals(0, files.getCount());
        signIn(false);
        // After the cancel the local source is chosen again and its backup listed.
        assertTrue(main.<android.widget.RadioButton>findViewById(R.id.local_device_btn).isChecked());
        waitFor(() -> files.getCount() == 1 && main.findViewById(R.id.restore_btn).isEnabled());
    }

    @Test
    public void driveServerErrorEndsTheBackupWithTheErrorDialog() {
        start("secret1", true);
        // driveDir is still empty here, so delete removes it, and the error dialog must mention
        // 500.
        driveDir.delete();
        backupToDrive();
        assertTrue(dialogText().contains("500"));
    }

    @Test
    public void restoreListWithNoDriveFolderCreatesItAndShowsNoFiles() throws Exception {
        start("secret1", true);
        drawer(4);
        main.findViewById(R.id.google_drive_btn).performClick();
        AppTestSupport.idle();
        signIn(true);
        // An enabled Manage backups button marks the end of the listing.
        waitFor(() -> main.findViewById(R.id.manage_backups_btn).isEnabled());
        assertEquals(0, ((Spinner) main.findViewById(R.id.file_list_spinner)).getCount());
        // With no app folder on Drive, listing created one named CodeGuard and shows no files.
        assertEquals("CodeGuard", driveFiles().get(0).get("name").getAsString());
    }
}
