package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StartupReminderTest extends BackupTestBase {

    /**
     * One day in milliseconds.
     */
    static final long DAY = 86400000L;

    @Test
    public void remindsWithEntriesAndNoRecentBackupOnly() throws Exception {
        // The manager is dropped before start, so a snackbar left by an earlier test cannot be
        // shown first.
        forgetEarlierSnackbars();
        start("secret1", true);
        assertEquals(null, reminder());  // no entries
        addPin("A", "1111");
        restartMain();
        assertReminder(main.getString(R.string.backup_info_remember_to_do_backup));  // no backup at all
        restartMain();
        // The first reminder stored its date, so a restart within 30 days stays silent.
        assertEquals(null, reminder());  // reminded already within 30 days

        File file = backup();
        // Moving the last reminder 31 days back clears the 30-day window, so only the backup state
        // decides.
        lastReminderDaysAgo(31);
        restartMain();
        assertEquals(null, reminder());  // fresh backup, nothing changed since

        // The backup is aged to 40 days; the message shows its date and the count 40.
        file.setLastModified(AppUtils.now() - 40 * DAY);
        lastReminderDaysAgo(31);
        restartMain();
        assertReminder(main.getString(R.string.backup_info_dates, AppUtils.formatDate(file.lastModified()), 40));
    }

    static void lastReminderDaysAgo(int days) {
        // DAY is a long, so the product is computed in long: 31 days is 2678400000 ms, which would
        // overflow an int.
        SettingsFragment.getPreferences().edit().putLong("PREF_BACKUP_INFO_DATE", AppUtils.now() - days * DAY).apply();
    }

    /** The main screen starts again, as after the next login. */
    void restartMain() {
        // The same intent as the login is reused, so main starts as it does after a login.
        main = Robolectric.buildActivity(CgMainActivity.class, main.getIntent()).setup().get();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CgApplication.sessionState.getExecutor().pool;
        // The cast assumes the session executor's pool is a ThreadPoolExecutor. The loop waits
        // until no task runs and none is queued.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * The snackbar comes from a background load that may end after the pool looked idle: wait for it,
     * then let its 5 s pass, so that the next one is shown at once. Material queues a snackbar behind the
     * one showing and holds it only weakly meanwhile, so a garbage collection could drop it.
     */
    void assertReminder(String expected) {
        waitFor(() -> expected.equals(reminder()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds outlast the 5 s display, so the snackbar must be gone.
        assertEquals(null, reminder());
    }

    /** Material's snackbar queue is process-wide and outlives Robolectric's reset: one left by an earlier test is dropped. */
    static void forgetEarlierSnackbars() throws Exception {
        // Reflection on this field name throws NoSuchFieldException if Material renames it.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** The text of the snackbar shown on the main screen, or null. */
    String reminder() {
        TextView text = find(main.getWindow().getDecorView());
        return text == null ? null : text.getText().toString();
    }

    static TextView find(View view) {
        // The search is depth-first and the first view with Material's snackbar_text id wins.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
