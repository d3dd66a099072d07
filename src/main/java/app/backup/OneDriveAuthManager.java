/*
 * Manages a single-account MSAL session for OneDrive and keeps a Graph client for other code to
 * use. The constructor drops the shared AuthSession and asks MSAL to build the client application
 * asynchronously, with OneDriveAppCreatedListener receiving it. signIn goes ahead only when
 * initialized is true; it then queries the current account through CurrentAccountCallback. A
 * successful authentication stores its result in the shared AuthSession and caches the Graph
 * client built from it. acquireToken hands out that client unless sessionState.verified is set or
 * the client sat unused for over ten minutes. Errors and sign-out outcomes become messages for the
 * registered callback or the pending account screen.
 */
package app.backup;

import android.app.Activity;
import android.os.Build;

import com.zenvaria.codeguard.AccountActivity;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import util.AppUtils;

public class OneDriveAuthManager {
    /**
     * Graph scopes: read the user's profile, and read and write their files.
     */
    public static final String[] SCOPES = {"User.Read", "Files.ReadWrite"};

    public Activity activity;
    public AuthCallback callback;
    public SignOutListener pendingFragment;
    public ISingleAccountPublicClientApplication accountClient;
    public boolean initialized;
    /**
     * Holds the Graph client from the last successful authentication, or null.
     */
    public IGraphServiceClient cachedToken;
    /**
     * Time of the last handout by acquireToken, in AppUtils.now() milliseconds. 0 means no handout
     * since the last reset, and it skips the idle check.
     */
    public long lastAcquireTime = 0;

    public OneDriveAuthManager(Activity activity) {
        this.activity = activity;
        if (isSupported()) {
            // Locks on the class, the same lock onAuthSuccess uses. Dropping the old instance
            // stops a new manager from reusing an earlier session's context and result.
            synchronized (AuthSession.class) {
                if (AuthSession.instance != null) {
                    AuthSession.instance.context = null;
                    AuthSession.instance = null;
                }
            }
            // Asynchronous: the application arrives later through OneDriveAppCreatedListener, so
            // signIn can run before it exists.
            PublicClientApplication.createSingleAccountPublicClientApplication(CgApplication.getAppContext(),
                    R.raw.auth_config_single_account, new OneDriveAppCreatedListener(this));
        }
    }

    /**
     * Clears the verified flag; while it is set, acquireToken refuses the cached client.
     */
    public final void clearPendingRestore() {
        if (CgApplication.sessionState.verified) {
            CgApplication.sessionState.verified = false;
        }
    }

    /**
     * Called from SignOutCallbackAdapter. pendingFragment must be an AccountActivity for the casts
     * to work. It is cleared afterwards, so each sign-out is reported once.
     */
    public final void onSignOutResult(boolean isSuccess, String errorMessage) {
        SignOutListener fragment = pendingFragment;
        if (fragment != null) {
            if (isSuccess) {
                ((AccountActivity) fragment).accountText.setText("");
            } else {
                AppUtils.showAlert(((AccountActivity) fragment).getContext(), ((AccountActivity) fragment).getString(R.string.one_drive_not_signed_out) + "\n\n" + errorMessage);
            }
            pendingFragment = null;
        }
    }

    /**
     * Example: with a client cached, handouts at 0:00 and 0:09 both succeed, and the second one
     * restamps the time. A call at 0:20 after a 0:09 stamp returns null and resets the stamp to 0.
     * The next call then succeeds again, because the client stays cached.
     */
    public IGraphServiceClient acquireToken() {
        if (CgApplication.sessionState.verified) {
            lastAcquireTime = 0L;
            return null;
        }
        if (cachedToken != null) {
            if (lastAcquireTime != 0L) {
                if (AppUtils.now() - lastAcquireTime > 600000L) { //10min.
                    lastAcquireTime = 0L;
                    return null;
                }
            }
            lastAcquireTime = AppUtils.now();
            return cachedToken;
        } else {
            lastAcquireTime = 0L;
            return null;
        }
    }

    public void onAuthError(Exception e) {
        String errorMessage = describeError(e);
        AuthCallback callback = this.callback;
        if (callback != null) {
            callback.onError(errorMessage);
        }
    }

    /**
     * Stores the result in the shared session under the class lock, then builds the Graph client
     * outside it. An exception from building the client or from onSignedIn reaches the callback as
     * its message.
     */
    public void onAuthSuccess(IAuthenticationResult authenticationResult) {
        try {
            AuthSession session;
            synchronized (AuthSession.class) {
                if (AuthSession.instance == null) {
                    AuthSession.instance = new AuthSession();
                }
                AuthSession.instance.authApi = authenticationResult;
                session = AuthSession.instance;
            }
            cachedToken = session.getAuthClient();
            AuthCallback callback = this.callback;
            if (callback != null) {
                callback.onSignedIn(authenticationResult.getAccount());
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            AuthCallback callback = this.callback;
            if (callback != null) {
                callback.onError(errorMessage);
            }
        }
    }

    /**
     * Clears the old callback and pending screen first, so a refused start leaves none registered.
     * The new callback is set, and the cached client dropped, only after the account query has
     * started.
     */
    public void signIn(AuthCallback callback) {
        if (!isSupported()) {
            AppUtils.showMessageRes(activity, R.string.one_drive_services_not_available);
            return;
        }
        clearPendingRestore();
        this.callback = null;
        pendingFragment = null;
        boolean isSignedIn = false;
        if (initialized) {
            try {
                // Any exception here, including a null accountClient, is treated as not
                // initialized.
                accountClient.getCurrentAccountAsync(new CurrentAccountCallback(this));
                isSignedIn = true;
            } catch (Exception ignored) {
            }
        }
        if (!isSignedIn) {
            AppUtils.showMessageRes(activity, R.string.one_drive_has_not_been_initialized);
            return;
        }
        AppUtils.showMessageRes(activity, R.string.connecting_to_one_drive);
        this.callback = callback;
        lastAcquireTime = 0;
        cachedToken = null;
    }

    /**
     * Same rule as GoogleDriveSigner.clearCallback: classes are compared, not instances, and the
     * argument must not be null while a callback is stored.
     */
    public void removeCallback(AuthCallback callback) {
        AuthCallback existCallback = this.callback;
        if (existCallback != null) {
            if (existCallback.getClass() == callback.getClass()) {
                this.callback = null;
            }
        }
    }

    /**
     * Builds a one-line message. For example, an MsalClientException with an empty message and
     * error code X gives "MSAL client error - X". Any other exception gives "MSAL error - " plus
     * its message, and null gives "Unknown MSAL error".
     */
    public static String describeError(Exception exception) {
        String out = "";
        String prefix;
        if (exception == null) {
            prefix = "Unknown MSAL error";
        } else {
            out = exception.getMessage() == null || exception.getMessage().isEmpty() ? "" : exception.getMessage();
            if (exception instanceof MsalClientException) {
                prefix = "MSAL client error - ";
                if (out.isEmpty() && ((MsalClientException) exception).getErrorCode() != null && !((MsalClientException) exception).getErrorCode().isEmpty()) {
                    out = ((MsalClientException) exception).getErrorCode();
                }
            } else {
                prefix = "MSAL error - ";
            }
        }
        return prefix + out;
    }

    public static boolean isSupported() {
        // Below API 21 the constructor skips MSAL setup, and signIn shows the not-available
        // message instead.
        return Build.VERSION.SDK_INT >= 21;
    }
}
