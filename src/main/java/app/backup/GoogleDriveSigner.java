package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;
import x.AppUtils;

import java.util.Arrays;

public class GoogleDriveSigner {
    public class SignInToken {
    }

    public ResultCallback callback;
    public e4.a_2 client;
    public SignInToken options = new SignInToken();
    public int requestCode;

    public GoogleDriveSigner(Activity activity, int requestCode) {
        this.requestCode = requestCode;
        Object lock = t1.e.c;
        t1.e.d.c(activity, t1.f_2.a);
    }

    /**
     * Drive counts as available only when the status check returns zero.
     */
    public static boolean isAvailable() {
        Context applicationContext = CgApplication.getAppContext();
        Object lock = t1.e.c;
        return t1.e.d.c(applicationContext, t1.f_2.a) == 0;
    }

    /**
     * Asks only for access to files this app creates or opens, plus the extra scope added below.
     */
    public final GoogleSignInOptions buildOptions() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.o);
        Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
        Scope[] array = new Scope[0];
        builder.a.add(scope);
        builder.a.addAll(Arrays.asList(array));
        builder.a.add(GoogleSignInOptions.q);
        builder.b();
        return builder.a();
    }

    public void signIn(Activity activity, ResultCallback callback) {
        ResultCallback existCallback = this.callback;
        if (existCallback != null) {
            existCallback.equals(callback);
        }
        AppUtils.showMessageFor(activity, activity.getString(R.string.connecting_to_google_drive), 0);
        // A new callback replaces the old one, and the previous client is discarded before the new
        // sign-in.
        this.callback = callback;
        client = null;
        GoogleSignInOptions gso = buildOptions();
        r1.a_2 signInClient = new r1.a_2(activity, gso);
        Context applicationContext = signInClient.a;
        int implementation = signInClient.d();
        int implementationIndex = implementation - 1;
        if (implementation == 0) {
            throw null;
        }
        Intent signInIntent;
        // The chosen implementation decides which sign-in intent is built: fallback, standard, or
        // one marked as having no implementation.
        if (implementationIndex != 2) {
            if (implementationIndex != 3) {
                GoogleSignInOptions signInOptions = signInClient.d;
                s1.m_2.a.a("getNoImplementationSignInIntent()");
                signInIntent = s1.m_2.a(applicationContext, signInOptions);
                signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
            } else {
                signInIntent = s1.m_2.a(applicationContext, signInClient.d);
            }
        } else {
            GoogleSignInOptions signInOptions = signInClient.d;
            s1.m_2.a.a("getFallbackSignInIntent()");
            signInIntent = s1.m_2.a(applicationContext, signInOptions);
            signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
        }
        // The sign-in result comes back to the activity under the request code given at
        // construction.
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Matches callbacks by class, not identity. The argument must be non-null whenever a callback
     * is stored.
     */
    public void clearCallback(ResultCallback callback) {
        ResultCallback existCallback = this.callback;
        if (existCallback != null) {
            if (existCallback.getClass() == callback.getClass()) {
                this.callback = null;
            }
        }
    }
}
