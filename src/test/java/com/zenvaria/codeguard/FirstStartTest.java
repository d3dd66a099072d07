/*
 * A first start with a password typed twice must create the CodeGuard.db database and the
 * CGKeyStore file in the files directory, neither present before, and open the main screen with
 * three tabs.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends CgTestCase {

    @Test
    public void newPasswordTypedTwiceCreatesDatabaseAndKeystoreAndOpensMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getDatabasePath("CodeGuard.db").exists());

        // true makes the helper fill the confirmation field with the same password.
        CgMainActivity main = AppTestSupport.login("secret1", true).get();

        assertNotNull(main);
        assertTrue(app.getDatabasePath("CodeGuard.db").exists());
        assertTrue(new File(app.getFilesDir(), "CGKeyStore").exists());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
    }
}
