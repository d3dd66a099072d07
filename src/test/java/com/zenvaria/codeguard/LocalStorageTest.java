/*
 * Drives the local storage page through a logged-in main screen, reached from the settings row. It
 * checks the info text naming the folder, the button that opens the backup list, and three
 * outcomes of the delete button: a folder holding a file, an empty folder, and a plain file
 * sitting where the folder should be. After each click the test reads the latest toast, the page's
 * views or the file system.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import util.AppUtils;

/** The local storage page, opened from the settings screen's row. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest extends CgTestCase {

    private ActivityController<CgMainActivity> controller;

    @After
    public void closeScreen() {
        // Ends the activity this test started.
        controller.destroy();
    }

    @Test
    public void showsTheFolderOpensItsBackupsAndDeletesItOnlyWhenEmpty() throws Exception {
        controller = AppTestSupport.login("secret1", true);
        CgMainActivity main = controller.get();
        SettingsFragment settings = SettingsTest.openSettings(main);
        settings.findPreference(main.getString(R.string.pref_manage_local_storage_key)).performClick();
        // Lets the click's work finish before the page's views are looked up.
        AppTestSupport.idle();
        File folder = AppUtils.getBackupDirectory();
        File backup = new File(folder, "backup.cgb");
        // An empty file is enough to make the folder non-empty.
        new FileOutputStream(backup).close();
        TextView info = main.findViewById(R.id.local_storage_info_txt);
        assertEquals(main.getString(R.string.local_storage_folder_exists_info, folder.getPath()), info.getText().toString());

        main.findViewById(R.id.manage_local_backups_btn).performClick();
        AppTestSupport.idle();
        assertTrue(main.getTopFragment() instanceof ManageBackupFilesFragment);
        main.onBackPressed();
        AppTestSupport.idle();

        // With backup.cgb inside, the delete is refused and the file is left in place.
        main.findViewById(R.id.delete_local_folder_btn).performClick();
        assertEquals(main.getString(R.string.folder_is_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(backup.exists());

        assertTrue(backup.delete());
        main.findViewById(R.id.delete_local_folder_btn).performClick();
        assertEquals(main.getString(R.string.folder_successfully_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());
        // Fetched again after the delete: the text must now report the folder as missing, and the
        // delete button must be disabled.
        info = main.findViewById(R.id.local_storage_info_txt);
        assertEquals(main.getString(R.string.local_storage_folder_missing_info, folder.getPath()), info.getText().toString());
        assertFalse(main.findViewById(R.id.delete_local_folder_btn).isEnabled());

        // a plain file where the folder should be cannot be listed: it is reported as not deleted
        new FileOutputStream(folder).close();
        // performClick calls the listener even though the button was disabled at the check above,
        // so the handler runs against the plain file.
        main.findViewById(R.id.delete_local_folder_btn).performClick();
        assertEquals(main.getString(R.string.folder_could_not_be_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(folder.exists());
    }
}
