package app.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.microsoft.identity.client.IAuthenticationResult;

import java.util.HashMap;

import auth.AuthProvider;
import auth.AuthProviderFactory;
import builder.AuthClientBuilder;
import client.AuthApi;
import http.Request;
import http.RequestBody;
import http.RequestConfig;
import http.RequestListener;
import http.ResponseListener;
import logging.AuthClient;
import logging.AuthLogger;
import network.RequestQueue;
import requests.AuthRequestBuilder;
import settings.SettingsContext;
import settings.SettingsObserver;
import settings.SettingsProvider;
import settings.SettingsSource;

public class AuthSession implements SettingsSource {
    /**
     * Volatile, so every thread sees the latest assignment of the shared session.
     */
    public static volatile AuthSession instance;

    public Object context;
    public Object authApi;

    /**
     * The two fields take different types by method: a settings context and key in readSetting, a
     * client and a request listener or token elsewhere.
     */
    public AuthSession(Object context, Object authApi) {
        this.context = context;
        this.authApi = authApi;
    }

    public AuthSession() {
        context = null;
        authApi = null;
    }

    @Override
    public Object readSetting() {
        SettingsContext settingsContext = (SettingsContext) context;
        String key = (String) authApi;
        ContentResolver contentResolver = settingsContext.context.getContentResolver();
        Uri uri = SettingsProvider.CONTENT_URI;
        Object versionToken;
        String value;
        // Cache setup, invalidation and lookup all happen under the SettingsProvider class lock,
        // so the caches are reset at most once per invalidation.
        synchronized (SettingsProvider.class) {
            // On first use the string cache is created and an observer registered; it only marks
            // the caches invalid when settings change.
            if (SettingsProvider.stringCache == null) {
                SettingsProvider.invalidated.set(false);
                SettingsProvider.stringCache = new HashMap<>();
                // A new version token marks a new cache generation, which is passed to cacheValue
                // for the values read below.
                SettingsProvider.versionToken = new Object();
                contentResolver.registerContentObserver(SettingsProvider.CONTENT_URI, true, new SettingsObserver(0));
            } else if (SettingsProvider.invalidated.getAndSet(false)) {
                // Cached values are stale: drop them all
                SettingsProvider.stringCache.clear();
                SettingsProvider.booleanCache.clear();
                SettingsProvider.intCache.clear();
                SettingsProvider.longCache.clear();
                SettingsProvider.floatCache.clear();
                SettingsProvider.versionToken = new Object();
            }
            versionToken = SettingsProvider.versionToken;
            boolean containsKey = SettingsProvider.stringCache.containsKey(key);
            value = null;
            // A key cached with null still returns here, so known-missing settings skip the
            // provider query.
            if (containsKey) {
                String cached = SettingsProvider.stringCache.get(key);
                if (cached != null) {
                    value = cached;
                }
                return value;
            }
            int length = SettingsProvider.prefixes.length;
        }
        // The query runs outside the lock, so it does not hold other readers while waiting on the
        // provider.
        Cursor cursor = contentResolver.query(SettingsProvider.CONTENT_URI, null, null, new String[]{key}, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    // With no row, null is cached so later reads of this key take the fast path.
                    SettingsProvider.cacheValue(versionToken, key, null);
                } else {
                    String string = cursor.getString(1);
                    if (string != null && string.equals(null)) {
                        string = null;
                    }
                    SettingsProvider.cacheValue(versionToken, key, string);
                    if (string != null) {
                        value = string;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Synchronized, so concurrent callers build the client at most once; context is replaced by
     * the built client.
     */
    public synchronized AuthApi getAuthClient() {
        if((AuthApi) this.context == null) {
            AuthProvider authProvider = new AuthProviderFactory(this);
            AuthClient authClient = authProvider.getLogger();
            ((AuthLogger) authClient).log("Using provided auth provider " + AuthSession.class.getSimpleName());
            context = AuthClientBuilder.build(authProvider);
        }
        return (AuthApi) this.context;
    }

    public Request newRequest(String path, RequestBody requestBody, ResponseListener responseListener) {
        Request request = new Request((RequestConfig) context, null);
        // A null body or listener leaves the request's defaults in place.
        if (requestBody!= null) {
            request.body = requestBody;
        }
        RequestListener requestListener = (RequestListener) authApi;
        if(requestListener!=null) {
            ((RequestQueue) requestListener).initialize(request);
        }
        request.setPath(path);
        if (responseListener != null) {
            request.responseListener = responseListener;
        }
        return request;
    }

    public void addAuthHeader(AuthRequestBuilder requestBuilder) {
        try {
            IAuthenticationResult authenticationResult = (IAuthenticationResult) authApi;
            // Without an authentication result the header is sent as "Bearer " with an empty
            // token.
            requestBuilder.addHeader(
                    "Authorization",
                    "Bearer " + ((authenticationResult != null)?authenticationResult.getAccessToken():"")
            );
        } catch(Exception ne) {
            // handle API call fail
        }
    }
}
