package app.backup;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.core.DefaultClientConfig;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.identity.client.IAuthenticationResult;

/**
 * Signs each Graph request with the MSAL access token and holds the one Graph client built on it.
 */
public class AuthSession implements IAuthenticationProvider {
    /**
     * Volatile, so every thread sees the latest assignment of the shared session.
     */
    public static volatile AuthSession instance;

    public Object context;
    public Object authApi;

    /**
     * context holds the Graph client once built; authApi holds the MSAL authentication result.
     */
    public AuthSession(Object context, Object authApi) {
        this.context = context;
        this.authApi = authApi;
    }

    public AuthSession() {
        context = null;
        authApi = null;
    }

    /**
     * Synchronized, so concurrent callers build the client at most once; context is replaced by
     * the built client. The service root comes from the system property codeguard.graph.root
     * (default https://graph.microsoft.com/v1.0), so tests can point the client at a local server.
     */
    public synchronized IGraphServiceClient getAuthClient() {
        if((IGraphServiceClient) this.context == null) {
            IGraphServiceClient client = GraphServiceClient.fromConfig(DefaultClientConfig.createWithAuthenticationProvider(this));
            client.setServiceRoot(System.getProperty("codeguard.graph.root", "https://graph.microsoft.com/v1.0"));
            context = client;
        }
        return (IGraphServiceClient) this.context;
    }

    @Override
    public void authenticateRequest(IHttpRequest requestBuilder) {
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
