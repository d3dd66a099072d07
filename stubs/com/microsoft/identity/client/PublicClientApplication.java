// Stand-in for MSAL (com.microsoft.identity.client, Microsoft Authentication Library for Android), which
// is not served; only the members the app calls. Like the real library it reads the JSON configuration
// from a raw resource and delivers every callback later on the main thread.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class PublicClientApplication {

    /** Delivers a callback later on the main thread, as MSAL does. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        Context appContext = context.getApplicationContext();
        post(() -> {
            String accountMode;
            try (InputStream in = appContext.getResources().openRawResource(configFileResourceId)) {
                accountMode = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optString("account_mode");
            } catch (Exception e) {
                listener.onError(new MsalClientException("io_error", "Unable to read the configuration file: " + e.getMessage()));
                return;
            }
            // Only account_mode is checked here; the real library validates the whole
            // configuration.
            if (!"SINGLE".equals(accountMode)) {
                listener.onError(new MsalClientException("single_account_pca_init_fail",
                        "A single account public client application could not be created: account_mode is not SINGLE."));
                return;
            }
            listener.onCreated(new SingleAccountPublicClientApplication(appContext));
        });
    }
}
