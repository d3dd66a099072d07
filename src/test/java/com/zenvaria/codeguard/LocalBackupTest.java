/*
 * Checks under Robolectric that a backup taken in an open session writes a timestamped .bkup file
 * and shows the completion toast, and that the database stays open with its PIN entries still
 * readable.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest extends BackupTestBase {

    @Test
    public void backupButtonWritesBkupFileAndReopensDatabase() {
        start("secret1", true);
        addPin("Bank", "1234");
        File file = backup();
        // The file name must be CodeGuard-, then eight digits, a dash, six digits and the .bkup
        // extension.
        assertTrue(file.getName().matches("CodeGuard-\\d{8}-\\d{6}\\.bkup"));
        assertEquals(main.getString(R.string.backup_completed_info), ShadowToast.getTextOfLatestToast());
        assertTrue(CgApplication.instance.getDatabase().isDatabaseOpen());
        assertEquals("1234", pins().get("Bank"));
    }
}
