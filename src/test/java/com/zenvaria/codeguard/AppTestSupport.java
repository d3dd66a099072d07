package com.zenvaria.codeguard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app as the launcher does and logs in through the real login screen. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** A device grants the manifest's normal permissions at install; Robolectric does not. */
    public static void grantInstallPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static void idle() {
        // Runs everything queued on the main looper, so work the screens post is done before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<CgLoginActivity> startLogin() {
        grantInstallPermissions();
        // setup() takes the screen through create, start and resume, as the launcher would.
        ActivityController<CgLoginActivity> login = Robolectric.buildActivity(CgLoginActivity.class).setup();
        idle();
        return login;
    }

    /** Types the password (and, on a first start, the confirmation) and presses the login button. */
    public static void submit(Activity login, String password, String confirm) {
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // A null confirmation leaves the field as it is, for logins after the first start.
        if (confirm != null) ((EditText) login.findViewById(R.id.confirm_password)).setText(confirm);
        login.findViewById(R.id.login_btn).performClick();
        idle();
    }

    /** Starts the activity that the login screen started (CgMainActivity), as the system would. */
    public static ActivityController<CgMainActivity> startedMain(Activity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        // Null when the login started no screen or another one, for example after a refused
        // password. Building from the recorded intent keeps its extras.
        if (next == null || !CgMainActivity.class.getName().equals(next.getComponent().getClassName())) return null;
        ActivityController<CgMainActivity> main = Robolectric.buildActivity(CgMainActivity.class, next).setup();
        idle();
        return main;
    }

    /** First start (or a later login when confirm is null): returns the main screen that opened. */
    public static ActivityController<CgMainActivity> login(String password, boolean firstStart) {
        CgLoginActivity login = startLogin().get();
        // On a first start the password is typed twice, as password and confirmation.
        submit(login, password, firstStart ? password : null);
        return startedMain(login);
    }
}
