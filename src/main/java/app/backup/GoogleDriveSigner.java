/*
 * Runs Google sign-in for Drive access. signIn builds options that ask for the user's email and
 * the per-file Drive scope, stores the result callback, drops any old client and launches the
 * sign-in screen under the request code given at construction. signOut runs the sign-out task:
 * ClearTaskCallback clears client on success, and ResultCallbackAdapter reports failure. The
 * public callback and client fields are shared with those listeners and with
 * StartupReminderCallback, which sends errors to callback.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;
import util.AppUtils;

public class GoogleDriveSigner {
    public class SignInToken {
    }

    public ResultCallback callback;
    public Drive client;
    public SignInToken options = new SignInToken();
    public int requestCode;

    public GoogleDriveSigner(Activity activity, int requestCode) {
        this.requestCode = requestCode;
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    }

    /**
     * Uses the application context, so no activity is needed. Any status other than SUCCESS gives
     * false.
     */
    public static boolean isAvailable() {
        Context applicationContext = CgApplication.getAppContext();
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS;
    }

    public final GoogleSignInOptions buildOptions() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The drive.file scope limits access to files this app creates or opens, not the whole
        // Drive.
        Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
        // The empty array fills the varargs parameter, so only the one scope is requested.
        Scope[] array = new Scope[0];
        builder.requestScopes(scope, array);
        builder.requestEmail();
        return builder.build();
    }

    public void signIn(Activity activity, ResultCallback callback) {
        ResultCallback existCallback = this.callback;
        if (existCallback != null) {
            existCallback.equals(callback);
        }
        AppUtils.showToast(activity, activity.getString(R.string.connecting_to_google_drive), Toast.LENGTH_SHORT);
        this.callback = callback;
        // The previous account's Drive client is dropped as soon as a new sign-in starts.
        client = null;
        GoogleSignInOptions gso = buildOptions();
        Intent signInIntent;
        signInIntent = GoogleSignIn.getClient(activity, gso).getSignInIntent();
        // The outcome arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Signs out of Google; the outcome goes to the marker's onSignOutResult.
     */
    public void signOut(Activity activity, BackupMarker marker) {
        GoogleSignIn.getClient(activity, buildOptions()).signOut()
                .addOnSuccessListener(new ClearTaskCallback(this, marker))
                .addOnFailureListener(new ResultCallbackAdapter(marker));
    }

    /**
     * Clears the stored callback only when it has the same class as the argument, so a screen can
     * drop its own callback without holding the same instance. When a callback is stored, the
     * argument must not be null.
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
