/*
 * Exercises the login screen from first start to logoff: setting a new password, logging in
 * against stored data, the failed-attempt counter that wipes the data on the fifth miss, the
 * dark-theme question, and the results the main screen hands back. Static helpers read the latest
 * dialog's message and check whether the database or keystore file exists. Others add and list PIN
 * entries through the open session's database, simulate a fresh process by closing the session,
 * and pass the main screen's result back to the login screen. Most tests chain these helpers in
 * that order: log in, store data, restart, log in again.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.BackupState;
import app.backup.EntryDatabase;
import app.backup.SyncItem;

/** Issue 3, login screen: first start, login, attempt counter, theme question, logoff results. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CgTestCase {

    @After
    public void dayTheme() {
        // Resets the process-wide night mode, which the theme test sets to MODE_NIGHT_YES, so that
        // it does not carry over into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    static String dialogMessage() {
        // The most recent dialog; a NullPointerException follows if none was shown or it has no
        // standard message view.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static boolean dbAndKeystoreExist() {
        Context app = RuntimeEnvironment.getApplication();
        // True when either file is present, so false means both are gone, as before the first
        // password is set or after a wipe.
        return app.getDatabasePath("CodeGuard.db").exists() || new File(app.getFilesDir(), "CGKeyStore").exists();
    }

    /** Stores a PIN entry in the open session, as the PIN editor does. */
    static void addPin(String name, String code) {
        BackupState pin = new BackupState();
        pin.header.value = name;
        pin.primary.value = code;
        // Both counters are set to 1, and the insert's success flag is asserted so that a failed
        // write stops the test here.
        pin.firstCounter.value = pin.secondCounter.value = 1L;
        assertTrue(CgApplication.instance.getDatabase().insertPin(CgApplication.instance.cipherConfig, pin).success);
    }

    static String pins() {
        ArrayList<BackupState> all = CgApplication.instance.getDatabase().getAllPinEntries(CgApplication.instance.cipherSpec).value;
        StringBuilder sb = new StringBuilder();
        // Each entry becomes name=code; in the order the database returns, for example Bank=1234;
        // for one entry.
        for (BackupState p : all) sb.append(p.header.value).append('=').append(p.primary.value).append(';');
        return sb.toString();
    }

    /** The app is started again later (a new process): the session database is closed first. */
    static CgLoginActivity restart() {
        // Closing first forces the new login to open the database from disk with the password.
        DbSession.close();
        return AppTestSupport.startLogin().get();
    }

    /** Hands the main screen's result to the login screen that started it, as the system does. */
    static void returnToLogin(Activity login, Activity main) {
        // The intent the login screen used to start the main screen is needed to match the result
        // to its request.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(started, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        AppTestSupport.idle();
    }

    @Test
    public void newPasswordTooShortOrNotRepeatedShowsErrorAndCreatesNothing() {
        CgLoginActivity login = AppTestSupport.startLogin().get();
        // Three characters are refused for length and four mismatched characters for confirmation;
        // neither creates files or starts the main screen.
        AppTestSupport.submit(login, "abc", "abc");
        assertEquals(login.getString(R.string.password_len_msg), dialogMessage());
        AppTestSupport.submit(login, "abcd", "abce");
        assertEquals(login.getString(R.string.invalid_password_confirmation_warn), dialogMessage());
        assertFalse(dbAndKeystoreExist());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rightPasswordOpensStoredEntriesWrongOneShowsAttemptsLeft() {
        assertNotNull(AppTestSupport.login("secret1", true));
        addPin("Bank", "1234");

        CgLoginActivity login = restart();
        // With a password already stored there is nothing to confirm, so null is passed.
        AppTestSupport.submit(login, "secret2", null);
        // After one failure 4 attempts remain, appended after a space to the message.
        assertEquals(login.getString(R.string.invalid_password_msg) + " 4", dialogMessage());
        assertNull(AppTestSupport.startedMain(login));

        AppTestSupport.submit(login, "secret1", null);
        assertNotNull(AppTestSupport.startedMain(login));
        assertEquals("Bank=1234;", pins());
    }

    @Test
    public void successResetsTheCounterAndTheFifthFailureWipesDatabaseAndKeystore() {
        AppTestSupport.login("secret1", true);
        CgLoginActivity login = restart();
        // Four failures leave 1 attempt. The success that follows must reset the count, which the
        // second round below shows by surviving four more failures.
        for (int i = 0; i < 4; i++) AppTestSupport.submit(login, "wrong", null);
        assertEquals(login.getString(R.string.invalid_password_msg) + " 1", dialogMessage());
        AppTestSupport.submit(login, "secret1", null);
        assertNotNull(AppTestSupport.startedMain(login));

        login = restart();
        for (int i = 0; i < 4; i++) AppTestSupport.submit(login, "wrong", null);
        // After four misses in the new session both files still exist; the fifth removes them.
        assertTrue(dbAndKeystoreExist());
        AppTestSupport.submit(login, "wrong", null);
        assertEquals(login.getString(R.string.too_many_login_attempts_warn), dialogMessage());
        assertFalse(dbAndKeystoreExist());
        // After the wipe the screen is back in first-start mode, asking again for a confirmed new
        // password.
        assertEquals(View.VISIBLE, login.confirmPasswordField.getVisibility());
    }

    /** The upgrade after login moves each account's domain into its note; a row left as it was fails it. */
    @Test
    public void domainMoveFailsWhenAnAccountRowIsNotUpdated() {
        AppTestSupport.login("secret1", true);
        EntryDatabase db = CgApplication.instance.getDatabase();
        SyncItem acc = new SyncItem();
        acc.header.value = "Mail";
        acc.thirdRange.value = "corp";
        acc.firstCounter.value = 1L;
        assertTrue(db.insertAccount(CgApplication.instance.cipherConfig, acc).success);
        // The trigger silently skips every update of the account table, so the upgrade's row
        // update changes nothing and it must report failure.
        db.database.execSQL("CREATE TRIGGER keep BEFORE UPDATE ON account BEGIN SELECT RAISE(IGNORE); END");
        assertFalse(db.isLoggedInUpgradeNeeded(CgApplication.instance.cipherSpec, CgApplication.instance.cipherConfig));
    }

    @Test
    public void themeQuestionActivateStoresAndAppliesDarkTheme() {
        CgLoginActivity login = AppTestSupport.startLogin().get();
        // On first start the login screen opens with the dark-theme question before anything else.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.dark_theme_select_query), dialogMessage());
        // Activate stores the dark value in the preferences, switches the night mode and finishes
        // the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertEquals(login.getString(R.string.pref_theme_dark_value),
                SettingsFragment.getPreferences().getString(SettingsFragment.getKeyTheme(), null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void themeQuestionCancelGoesOnToLogin() {
        CgLoginActivity login = AppTestSupport.startLogin().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();

        assertFalse(login.isFinishing());
        assertFalse(SettingsFragment.isDisplayThemeSet(login));
        AppTestSupport.submit(login, "secret1", "secret1");
        assertNotNull(AppTestSupport.startedMain(login));
    }

    @Test
    public void logoffResultsFromMainScreen() {
        CgLoginActivity login = AppTestSupport.startLogin().get();
        AppTestSupport.submit(login, "secret1", "secret1");
        CgMainActivity main = AppTestSupport.startedMain(login).get();
        // FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview.
        assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // theme restart: the main screen is opened again
        main.finishWithAction(Activity.RESULT_OK, "CG_ACTION_CHANGE_THEME_RESTART_MAIN_ACTIVITY");
        // finishWithAction set the result code and the action string; returnToLogin delivers them,
        // and the login screen picks its behaviour by that action.
        returnToLogin(login, main);
        main = AppTestSupport.startedMain(login).get();
        assertFalse(login.isFinishing());

        // user exit: the login screen closes, the data stays
        main.finishWithAction(Activity.RESULT_OK, "CG_ACTION_USER_REQUESTED_LOGOFF");
        returnToLogin(login, main);
        assertTrue(login.isFinishing());

        // database closed: told, then the app exits
        login = restart();
        // restart closed the session, so each remaining case needs a new login before the main
        // screen exists.
        AppTestSupport.submit(login, "secret1", null);
        main = AppTestSupport.startedMain(login).get();
        main.finishWithAction(Activity.RESULT_OK, "CG_ACTION_DB_CLOSED_AUTO_LOGOFF");
        returnToLogin(login, main);
        assertEquals(login.getString(R.string.logged_out_due_to_database_closed), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        // delete database and logoff: database and keystore are gone
        login = restart();
        AppTestSupport.submit(login, "secret1", null);
        main = AppTestSupport.startedMain(login).get();
        main.finishWithAction(Activity.RESULT_OK, "CG_ACTION_DELETE_DATABASE_AND_LOGOFF");
        returnToLogin(login, main);
        assertFalse(dbAndKeystoreExist());
        assertTrue(login.isFinishing());
    }
}
