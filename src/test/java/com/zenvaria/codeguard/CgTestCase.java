package com.zenvaria.codeguard;

import org.junit.After;

/**
 * Base of the Robolectric tests. A device starts a new process for each run of the app; the JVM
 * keeps the app's static session between tests, so it is dropped after each test.
 */
public abstract class CgTestCase {

    @After
    public void dropStaticSession() {
        if (CgApplication.sessionState != null) {
            CgApplication.sessionState.getDatabase().closeDatabase();
            CgApplication.sessionState = null;
        }
        CgLoginActivity.themePromptShown = false;
    }
}
