package com.zenvaria.codeguard;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.After;

/**
 * Base of the Robolectric tests. A device starts a new process for each run of the app; the JVM
 * keeps the app's statics between tests, so they are dropped after each test: the session, and
 * AppCompat's night mode with its list of live activities (a later night mode change would
 * otherwise recreate the screens an earlier test left open).
 */
public abstract class CgTestCase {

    @After
    public void dropStaticSession() {
        if (CgApplication.sessionState != null) {
            // Closed before the session is dropped, so the next test opens the database anew.
            CgApplication.sessionState.getDatabase().closeDatabase();
            CgApplication.sessionState = null;
        }
        CgLoginActivity.themePromptShown = false;
        try {
            // A private AppCompat field reached by reflection. If it is renamed, the test fails
            // here instead of leaking screens.
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs only after the list is cleared, so this reset recreates no screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }
}
