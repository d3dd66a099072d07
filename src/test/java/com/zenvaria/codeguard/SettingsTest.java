/*
 * Opens the settings screen from the drawer as a user would and checks that each setting takes
 * effect. It covers theme, inactivity timeout, startup tab, list text size and layout, reset, page
 * navigation, fallback for bad stored values, and conversion of old stored keys. login() records
 * every activity controller it starts, so closeScreens can destroy them after each test. Night
 * mode is process-wide, so it is also put back there. choose() taps a list row and then the wanted
 * entry in the list dialog it opens.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import app.backup.SyncItem;

/** The settings screen, opened from the drawer's Settings row as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends CgTestCase {

    /**
     * Every main screen a test opened, kept for destruction in closeScreens.
     */
    private final List<ActivityController<CgMainActivity>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Screens left open would be recreated by a later test's night mode change.
        for (ActivityController<CgMainActivity> main : opened) main.destroy();
        // The default night mode is static state shared by all tests, so each test starts in light
        // mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    CgMainActivity login(boolean firstStart) {
        ActivityController<CgMainActivity> main = AppTestSupport.login("secret1", firstStart);
        opened.add(main);
        return main.get();
    }

    static SettingsFragment openSettings(CgMainActivity main) {
        ListView nav = main.findViewById(R.id.nav_list);
        nav.performItemClick(null, 6, 6);
        AppTestSupport.idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    /** Taps the list row, then the entry holding value in the list dialog it opens. */
    static void choose(SettingsFragment settings, int keyId, String value) {
        ListPreference row = settings.findPreference(settings.getString(keyId));
        row.performClick();
        AppTestSupport.idle();
        // The value must be one of the row's entry values. Otherwise the index is -1 and no real
        // entry is clicked.
        int index = row.findIndexOfValue(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        AppTestSupport.idle();
    }

    static String action(CgMainActivity main) {
        // The result action is only read once the screen is finishing. A screen still open gives
        // null.
        return main.isFinishing() ? shadowOf(main).getResultIntent().getAction() : null;
    }

    @Test
    public void darkThemeIsAppliedAtOnceAndKeptAfterRestart() {
        CgMainActivity main = login(true);
        choose(openSettings(main), R.string.pref_theme_key, "dark");

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Applying the theme finishes the main screen with an action that asks for it to be
        // restarted.
        assertEquals("CG_ACTION_CHANGE_THEME_RESTART_MAIN_ACTIVITY", action(main));

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        AppTestSupport.startLogin();
        // The night mode is cleared first, so the YES seen after starting the login screen must
        // come from the stored setting.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void inactivityTimeoutNeverKeepsTheUserInAndOneMinuteLogsOff() {
        CgMainActivity main = login(true);
        SettingsFragment settings = openSettings(main);
        choose(settings, R.string.pref_inactivity_timeout_key, "0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // "0" means no timeout: 20 idle minutes do not log off.
        assertFalse(main.isFinishing());

        choose(settings, R.string.pref_inactivity_timeout_key, "60000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(main.isFinishing());
        // With "60000" the screen is still open at 59 s and logs off once 60 s are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("CG_ACTION_AUTO_LOGOFF", action(main));
    }

    @Test
    public void startupTabListTextSizeAndLayoutAreFollowed() {
        CgMainActivity main = login(true);
        SyncItem account = new SyncItem();
        account.header.value = "Bank";
        // One account is added so the account tab has a row whose layout and text size can be
        // checked.
        assertTrue(CgApplication.instance.getDatabase().insertAccount(CgApplication.instance.cipherConfig, account).success);
        choose(openSettings(main), R.string.pref_startup_tab_key, "1");
        main.finish();
        // The database is closed so the next login opens it again, as a restart would.
        CgApplication.sessionState.getDatabase().closeDatabase();

        // This is not a first start, so the stored startup tab "1" decides which tab is selected.
        main = login(false);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(R.layout.fragment_login_account_list_item, accountRow(main).getItemViewType());
        SettingsFragment settings = openSettings(main);
        choose(settings, R.string.pref_list_text_size_key, "20");
        choose(settings, R.string.pref_login_list_layout_key, "common_line");
        // Leaving the settings makes the account list show the new layout.
        main.onBackPressed();
        AppTestSupport.idle();

        RecyclerView.ViewHolder row = accountRow(main);
        assertEquals(R.layout.fragment_login_account_list_item2, row.getItemViewType());
        TextView name = row.itemView.findViewById(R.id.item_name);
        assertEquals("Bank", name.getText().toString());
        // 20 sp is converted to pixels with the screen's metrics. The tolerance allows for float
        // rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics()),
                name.getTextSize(), 0.01f);
    }

    static RecyclerView.ViewHolder accountRow(CgMainActivity main) {
        // Returns null when the first row has not been laid out.
        return main.pagerAdapter.loginAccountFragment.recyclerView.findViewHolderForAdapterPosition(0);
    }

    static void resetAndConfirm(CgMainActivity main, SettingsFragment settings) {
        settings.findPreference(main.getString(R.string.pref_reset_settings_key)).performClick();
        AppTestSupport.idle();
        // button1 is the positive button of the reset confirmation.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void resetSettingsAsksThenRestoresEveryDefault() {
        SharedPreferences prefs = SettingsFragment.getPreferences();
        CgMainActivity main = login(true);
        // Every value differs from its default, so the reset must visibly change each one.
        prefs.edit().putString("pref_list_text_size_key", "20").putString("pref_login_list_layout_key", "common_line")
                .putString("pref_startup_tab_key", "1").putString("pref_inactivity_timeout_key", "60000").apply();
        SettingsFragment settings = openSettings(main);
        resetAndConfirm(main, settings);
        // The theme was already the default one: the screen stays and shows the defaults.
        assertEquals("16", ((ListPreference) settings.findPreference("pref_list_text_size_key")).getValue());
        assertEquals("separate_lines", SettingsFragment.getLoginListLayout());
        assertEquals("0", prefs.getString("pref_startup_tab_key", null));
        // The default timeout is 300000 ms, five minutes.
        assertEquals(300000L, SettingsFragment.getInactivityTimeout());

        main.onBackPressed();
        // Now the theme differs from the default, so the reset must also switch the night mode and
        // restart the screen.
        prefs.edit().putString("pref_theme_key", "dark").apply();
        resetAndConfirm(main, openSettings(main));
        assertEquals("light", SettingsFragment.getThemeValue());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("CG_ACTION_CHANGE_THEME_RESTART_MAIN_ACTIVITY", action(main));
    }

    @Test
    public void entriesOpenTheirPagesThroughTheHostCallback() {
        BiometricManager bio = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(bio)).setCanAuthenticate(true);
        CgMainActivity main = login(true);
        SettingsFragment settings = openSettings(main);
        // Each pair holds a settings key and the class of the page its row must open.
        Object[][] pages = {
                {R.string.pref_change_login_password_key, PasswordChangeFragment.class},
                {R.string.pref_bio_auth_config_key, BiometricConfigFragment.class},
                {R.string.pref_delete_all_items_key, DeleteAllItemsFragment.class},
                {R.string.pref_manage_local_storage_key, LocalStorageFragment.class},
                {R.string.pref_manage_google_drive_key, ManageGoogleDriveFragment.class},
                {R.string.pref_manage_one_drive_key, AccountActivity.class}};
        for (Object[] page : pages) {
            settings.findPreference(main.getString((Integer) page[0])).performClick();
            AppTestSupport.idle();
            Fragment top = main.getTopFragment();
            assertEquals(page[1], top.getClass());
            // The page must be the top one and resumed. Going back must leave the settings on top
            // again, ready for the next row.
            assertTrue(top.isResumed());
            main.onBackPressed();
            AppTestSupport.idle();
            assertTrue(main.getTopFragment() instanceof SettingsFragment);
        }
    }

    @Test
    public void unknownStoredValuesFallBackToDefaults() {
        CgMainActivity main = login(true);
        SettingsFragment.getPreferences().edit().putString("pref_theme_key", "pink")
                .putString("pref_list_text_size_key", "99").putString("pref_login_list_layout_key", "zigzag")
                .putString("pref_inactivity_timeout_key", "7").apply();
        // Each stored value is outside its list, so every getter returns its default instead.
        assertEquals("light", SettingsFragment.getThemeValue());
        assertEquals(16, SettingsFragment.getListTextSize());
        assertEquals("separate_lines", SettingsFragment.getLoginListLayout());
        assertEquals(300000L, SettingsFragment.getInactivityTimeout());
        // The tab value "5" falls back to "0", while "2" is kept.
        assertEquals("0", SettingsFragment.findStartupTab(main, "5"));
        assertEquals("2", SettingsFragment.findStartupTab(main, "2"));
        // 8080 is replaced by 50000 and 65535 is kept. Mode 4 becomes 0 and mode 3 is kept, as
        // these assertions show.
        assertEquals(50000, SettingsFragment.validatePort(8080));
        assertEquals(65535, SettingsFragment.validatePort(65535));
        assertEquals(Integer.valueOf(0), SettingsFragment.validateMode(4));
        assertEquals(Integer.valueOf(3), SettingsFragment.validateMode(3));
    }

    @Test
    public void legacyStartupTabAndOtherSideThemeAreConvertedWhenTheScreenOpens() {
        CgMainActivity main = login(true);
        SharedPreferences prefs = SettingsFragment.getPreferences();
        // The old key stores the tab as an int. Opening the screen moves it to the new key as a
        // string and deletes the old one.
        prefs.edit().putInt("PREF_STARTUP_TAB", 2).apply();
        openSettings(main);
        assertFalse(prefs.contains("PREF_STARTUP_TAB"));
        assertEquals("2", prefs.getString("pref_startup_tab_key", null));

        main.onBackPressed();
        // Opening the screen again converts this stored theme value as well.
        prefs.edit().putString("pref_theme_key", "auto_battery").apply();
        openSettings(main);
        // From Android Q the battery-saver theme is offered as "follow system".
        assertEquals("follow_system", prefs.getString("pref_theme_key", null));
    }
}
