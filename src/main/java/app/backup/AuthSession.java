/*
 * Reads string settings from a content provider through a process-wide cache, and also
 * authenticates Microsoft Graph requests and builds HTTP requests. Each method casts the two
 * untyped fields to the type it needs, so an instance only serves the methods that match what it
 * was given. readSetting wants a SettingsContext and a key, newRequest wants an HttpTransport and
 * an optional initializer, and authenticateRequest wants an MSAL result. The cache is reset
 * lazily: the observer raises a flag, and the next read clears the caches and starts a new token.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.core.DefaultClientConfig;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.identity.client.IAuthenticationResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Signs each Graph request with the MSAL access token and holds the one Graph client built on it.
 */
public class AuthSession implements IAuthenticationProvider {
    public static volatile AuthSession instance;

    /**
     * Holds the caller's value and, once getAuthClient has run, the built client; authApi likewise
     * means a key, an initializer or an authentication result, depending on the method.
     */
    public Object context;
    public Object authApi;

    public AuthSession(Object context, Object authApi) {
        this.context = context;
        this.authApi = authApi;
    }

    public AuthSession() {
        context = null;
        authApi = null;
    }

    /**
     * Returns the cached value when the key is present, including a null cached for a key with no
     * row; otherwise it queries the provider and caches the answer. Example: a first read of a
     * missing key queries once and stores null; later reads return null with no query until a
     * change notification arrives.
     */
    public Object readSetting() {
        SettingsContext settingsContext = (SettingsContext) context;
        String key = (String) authApi;
        ContentResolver contentResolver = settingsContext.context.getContentResolver();
        Uri uri = SettingsProvider.CONTENT_URI;
        Object versionToken;
        String value;
        // All cache fields are read and replaced under the class lock, the same lock that
        // cacheValue takes as a static synchronized method.
        synchronized (SettingsProvider.class) {
            // A null string cache means first use: the caches are created here and the change
            // observer is registered.
            if (SettingsProvider.stringCache == null) {
                SettingsProvider.invalidated.set(false);
                SettingsProvider.stringCache = new HashMap<>();
                SettingsProvider.versionToken = new Object();
                contentResolver.registerContentObserver(SettingsProvider.CONTENT_URI, true, new SettingsObserver(0));
            } else if (SettingsProvider.invalidated.getAndSet(false)) {
                // Cached values are stale: drop them all
                SettingsProvider.stringCache.clear();
                SettingsProvider.booleanCache.clear();
                SettingsProvider.intCache.clear();
                SettingsProvider.longCache.clear();
                SettingsProvider.floatCache.clear();
                // Swapping the token makes any read still in flight from the old generation skip
                // its store in cacheValue.
                SettingsProvider.versionToken = new Object();
            }
            versionToken = SettingsProvider.versionToken;
            boolean containsKey = SettingsProvider.stringCache.containsKey(key);
            value = null;
            // Uses containsKey rather than get, so a key cached as null counts as a hit and
            // returns null without a query.
            if (containsKey) {
                String cached = SettingsProvider.stringCache.get(key);
                if (cached != null) {
                    value = cached;
                }
                return value;
            }
            int length = SettingsProvider.prefixes.length;
        }
        // The query runs outside the lock so a slow provider doesn't block other readers; the
        // token captured above decides whether the result may be cached.
        Cursor cursor = contentResolver.query(SettingsProvider.CONTENT_URI, null, null, new String[]{key}, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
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
                // Closed in finally so the cursor is released even if caching throws; a null
                // cursor caches nothing and returns null.
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Synchronized, so concurrent callers build the client at most once; context is replaced by
     * the built client.
     * The service root comes from the system property codeguard.graph.root (default
     * https://graph.microsoft.com/v1.0), so tests can point the client at a local server.
     */
    public synchronized IGraphServiceClient getAuthClient() {
        // Builds lazily; context must be null or already a Graph client, since it doubles as the
        // client slot.
        if(this.context == null) {
            IGraphServiceClient client = GraphServiceClient.fromConfig(DefaultClientConfig.createWithAuthenticationProvider(this));
            client.setServiceRoot(System.getProperty("codeguard.graph.root", "https://graph.microsoft.com/v1.0"));
            context = client;
        }
        return (IGraphServiceClient) this.context;
    }

    public HttpRequest newRequest(String method, GenericUrl requestBody, HttpContent responseListener) throws IOException {
        HttpRequest request = ((HttpTransport) context).createRequestFactory().buildRequest(null, null, null);
        if (requestBody!= null) {
            request.setUrl(requestBody);
        }
        HttpRequestInitializer requestListener = (HttpRequestInitializer) authApi;
        if(requestListener!=null) {
            // The initializer runs before the method and content are set, so the method given here
            // wins over anything it sets, and a null content leaves its content in place.
            requestListener.initialize(request);
        }
        request.setRequestMethod(method);
        if (responseListener != null) {
            request.setContent(responseListener);
        }
        return request;
    }

    @Override
    public void authenticateRequest(IHttpRequest requestBuilder) {
        try {
            IAuthenticationResult authenticationResult = (IAuthenticationResult) authApi;
            // With a null result the header is just the word Bearer and a space; a failed cast is
            // caught and no header is added.
            requestBuilder.addHeader(
                    "Authorization",
                    "Bearer " + ((authenticationResult != null)?authenticationResult.getAccessToken():"")
            );
        } catch(Exception ne) {
            // handle API call fail
        }
    }

    /** The settings context readSetting reads from. */
    public static class SettingsContext {
        public Context context;
    }

    /** The Gservices string settings and the caches readSetting keeps of them. */
    public static class SettingsProvider {
        public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
        public static final String[] prefixes = new String[0];
        public static final AtomicBoolean invalidated = new AtomicBoolean();
        public static HashMap<String, String> stringCache;
        public static final HashMap<String, Boolean> booleanCache = new HashMap<>();
        public static final HashMap<String, Integer> intCache = new HashMap<>();
        public static final HashMap<String, Long> longCache = new HashMap<>();
        public static final HashMap<String, Float> floatCache = new HashMap<>();
        public static Object versionToken;

        /** Caches a value read under versionToken, unless the caches were reset since. */
        public static synchronized void cacheValue(Object versionToken, String key, String value) {
            // A token from before a reset no longer matches, so a value read under old settings is
            // dropped instead of stored.
            if (versionToken == SettingsProvider.versionToken) {
                stringCache.put(key, value);
            }
        }
    }

    /** Marks the caches stale when the settings change. */
    public static class SettingsObserver extends ContentObserver {
        public SettingsObserver(int unused) {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only raises the flag; the clearing happens under the lock on the next readSetting
            // call.
            SettingsProvider.invalidated.set(true);
        }
    }
}
