/*
 * Checks the security settings end to end through the main screen. It covers logoff after idling,
 * password change, biometric login, and the two ways of deleting all items. The static helpers
 * open a settings page from the drawer, click views and confirm dialogs. Each one idles the main
 * looper afterwards, so posted work has run before the next assertion. passBiometricPrompt reaches
 * into the biometric library and the prompt shadow by reflection to answer the prompt as a device
 * would.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;

import java.util.concurrent.TimeUnit;
import java.security.KeyStore;
import java.security.Security;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.backup.BiometricAuthManager;

/** Issue 3, security jobs: idle logoff, change password, biometric login, delete all items. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends CgTestCase {

    @After
    public void removeKeyStoreStandIn() {
        // Removes the provider registered under this name from the JCA list, so later tests in the
        // same JVM do not find it. Removing a provider that is absent does nothing.
        Security.removeProvider("AndroidKeyStore");
    }

    /** Opens the settings from the drawer and clicks the entry with the given key. */
    static <T extends Fragment> T openSetting(CgMainActivity main, int keyRes, String tag) {
        ListView nav = main.findViewById(R.id.nav_list);
        // The same index is passed as both the row position and the row id.
        nav.performItemClick(null, 6, 6);
        AppTestSupport.idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        // With no tag the settings fragment itself is returned and keyRes is not read, which is
        // why callers pass 0 then.
        if (tag == null) return (T) settings;
        settings.findPreference(main.getString(keyRes)).performClick();
        AppTestSupport.idle();
        // The cast is unchecked: a fragment of another class fails at the caller's assignment, and
        // a missing tag returns null.
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(Fragment f, int id) {
        // requireView throws if the fragment has no view yet.
        f.requireView().findViewById(id).performClick();
        AppTestSupport.idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * The user passes the biometric prompt. Robolectric's prompt answers without the CryptoObject;
     * the device hands back the one the app gave to the prompt, so it is passed on here.
     */
    static void passBiometricPrompt(FragmentActivity host) {
        Fragment f = host.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
        // Reads the CryptoObject the app handed to the prompt from the library fragment's view
        // model, so the cipher it was set up with can be returned.
        BiometricPrompt.CryptoObject crypto = ReflectionHelpers.getField(ReflectionHelpers.getField(f, "mViewModel"), "mCryptoObject");
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
        // Builds the platform's AuthenticationResult by reflection with that cipher, then calls
        // the app's success callback directly.
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(android.hardware.biometrics.BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(android.hardware.biometrics.BiometricPrompt.CryptoObject.class,
                        new android.hardware.biometrics.BiometricPrompt.CryptoObject(crypto.getCipher())),
                ClassParameter.from(int.class, 2)));
        AppTestSupport.idle();
    }

    @Test
    public void idleMainScreenLogsOffAfterTheTimeoutFromSettings() {
        CgLoginActivity login = AppTestSupport.startLogin().get();
        AppTestSupport.submit(login, "secret1", "secret1");
        CgMainActivity main = AppTestSupport.startedMain(login).get();
        // The main window must block screenshots.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        SettingsFragment settings = openSetting(main, 0, null);
        ((ListPreference) settings.findPreference(main.getString(R.string.pref_inactivity_timeout_key))).setValue("60000");
        // Timeout 60 s. After 50 s the user interacts, which restarts the count. After 50 more
        // seconds it is only 50 s since the interaction, so the screen stays. After 11 more it is
        // 61 s, so the screen finishes.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        main.onUserInteraction();
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertFalse(main.isFinishing());
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(main.isFinishing());
        // The finishing screen tells the login screen why it closed through its result action.
        assertEquals("CG_ACTION_AUTO_LOGOFF", shadowOf(main).getResultIntent().getAction());

        LoginTest.returnToLogin(login, main);
        assertTrue(login.isFinishing());
    }

    @Test
    public void changedPasswordOpensTheSameDataAndTheOldOneIsRefused() {
        CgMainActivity main = AppTestSupport.login("secret1", true).get();
        LoginTest.addPin("Bank", "1234");
        PasswordChangeFragment change = openSetting(main, R.string.pref_change_login_password_key, PasswordChangeFragment.TAG);
        change.newPasswordEdit.setText("new-secret");
        change.confirmPasswordEdit.setText("new-secret");
        click(change, R.id.change_password_btn);
        assertEquals(main.getString(R.string.password_changed_info), ShadowToast.getTextOfLatestToast());

        CgLoginActivity login = LoginTest.restart();
        AppTestSupport.submit(login, "secret1", null);
        // The old password must no longer open the main screen. Then the new one must, and the
        // same pin is still readable.
        assertNull(AppTestSupport.startedMain(login));
        AppTestSupport.submit(login, "new-secret", null);
        assertNotNull(AppTestSupport.startedMain(login));
        assertEquals("Bank=1234;", LoginTest.pins());
    }

    @Test
    public void passwordChangeRefusesShortOrUnrepeatedPassword() {
        CgMainActivity main = AppTestSupport.login("secret1", true).get();
        PasswordChangeFragment change = openSetting(main, R.string.pref_change_login_password_key, PasswordChangeFragment.TAG);
        change.newPasswordEdit.setText("abc");
        click(change, R.id.change_password_btn);
        // A 3-character password is refused with the length message.
        assertEquals(main.getString(R.string.password_len_msg), LoginTest.dialogMessage());
        change.newPasswordEdit.setText("abcd");
        change.confirmPasswordEdit.setText("abce");
        click(change, R.id.change_password_btn);
        assertEquals(main.getString(R.string.invalid_password_confirmation_warn), LoginTest.dialogMessage());
        change.newPasswordEdit.setText("wren-66 ");  // the login trims what is typed; so is the new password
        change.confirmPasswordEdit.setText("wren-66 ");
        click(change, R.id.change_password_btn);
        // Every attempt was refused, so the restart below proves the stored password is still the
        // old one.
        assertEquals(main.getString(R.string.invalid_password_confirmation_warn), LoginTest.dialogMessage());

        CgLoginActivity login = LoginTest.restart();
        AppTestSupport.submit(login, "secret1", null);
        assertNotNull(AppTestSupport.startedMain(login));
    }

    @Test
    public void biometricLoginSwitchedOnThenOff() throws Exception {
        local.AndroidKeyStore.install();
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        CgMainActivity main = AppTestSupport.login("secret1", true).get();
        BiometricConfigFragment bio = openSetting(main, R.string.pref_bio_auth_config_key, BiometricConfigFragment.TAG);
        SwitchCompat sw = bio.enableBiometricsSwitch;
        sw.setPressed(true);
        sw.performClick();
        AppTestSupport.idle();
        passBiometricPrompt(main);
        // Passing the prompt alone does not finish the setup. The password field then asks for the
        // login password.
        assertEquals(View.VISIBLE, bio.passwordEditText.getVisibility());
        bio.passwordEditText.setText("secret1");
        click(bio, R.id.verify_password_btn);
        assertEquals(main.getString(R.string.bio_successfully_activated), bio.instructionText.getText().toString());
        assertTrue(BiometricAuthManager.isFingerprintEnabled());
        // The stored biometric data must not hold the password as plain text.
        assertFalse(SettingsFragment.getFingerprintData().contains("secret1"));

        // next start: the prompt opens the main screen without typing the password
        CgLoginActivity login = LoginTest.restart();
        // No password is typed here: passing the prompt is enough to open the main screen.
        passBiometricPrompt(login);
        main = AppTestSupport.startedMain(login).get();

        bio = openSetting(main, R.string.pref_bio_auth_config_key, BiometricConfigFragment.TAG);
        bio.enableBiometricsSwitch.setPressed(true);
        bio.enableBiometricsSwitch.performClick();
        AppTestSupport.idle();
        // Switching off clears the flag and removes the key alias from the keystore.
        assertFalse(BiometricAuthManager.isFingerprintEnabled());
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before its aliases can be queried.
        ks.load(null);
        assertFalse(ks.containsAlias("CG_AUTH_KEY"));
    }

    @Test
    public void deleteAllItemsKeepLoginKeepsThePassword() {
        CgMainActivity main = AppTestSupport.login("secret1", true).get();
        LoginTest.addPin("Bank", "1234");
        DeleteAllItemsFragment del = openSetting(main, R.string.pref_delete_all_items_key, DeleteAllItemsFragment.TAG);
        click(del, R.id.delete_all_items_keep_login_radio_btn);
        click(del, R.id.delete_all_items_btn);
        confirm();
        assertEquals(main.getString(R.string.delete_all_items_ok), ShadowToast.getTextOfLatestToast());
        // All pins are gone, but the restart below shows the login password still opens the app.
        assertEquals("", LoginTest.pins());

        CgLoginActivity login = LoginTest.restart();
        AppTestSupport.submit(login, "secret1", null);
        assertNotNull(AppTestSupport.startedMain(login));
    }

    @Test
    public void deleteAllItemsNewLoginWipesAndReturnsToFirstStart() {
        CgLoginActivity login = AppTestSupport.startLogin().get();
        AppTestSupport.submit(login, "secret1", "secret1");
        CgMainActivity main = AppTestSupport.startedMain(login).get();
        DeleteAllItemsFragment del = openSetting(main, R.string.pref_delete_all_items_key, DeleteAllItemsFragment.TAG);
        click(del, R.id.delete_all_items_new_login_radio_btn);
        click(del, R.id.delete_all_items_btn);
        confirm();
        // Choosing a new login closes the main screen at once.
        assertTrue(main.isFinishing());

        LoginTest.returnToLogin(login, main);
        // Database and keystore are both removed, so the next login is a first start and asks for
        // the password twice.
        assertFalse(LoginTest.dbAndKeystoreExist());
        login = AppTestSupport.startLogin().get();
        assertEquals(View.VISIBLE, login.confirmPasswordField.getVisibility());
    }
}
