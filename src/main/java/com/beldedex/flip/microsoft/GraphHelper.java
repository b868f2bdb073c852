/*
 * Keeps one Microsoft Graph client per process, with its service root from the graph_url setting
 * and itself as the authentication provider. getUser stores the caller's access token in a shared
 * field before requesting /me, and authenticateRequest adds that token as a bearer header.
 */
package com.beldedex.flip.microsoft;

import com.beldedex.flip.api.FAPI;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

/**
 * Microsoft Graph client that sends the access token of the current call as a bearer token.
 */
public class GraphHelper implements IAuthenticationProvider {

    private static GraphHelper INSTANCE = null;
    private final IGraphServiceClient graphClient;
    private String accessToken = null;

    private GraphHelper() {
        graphClient = GraphServiceClient.builder().authenticationProvider(this).buildClient();
        graphClient.setServiceRoot(FAPI.setting("graph_url"));
    }

    public static synchronized GraphHelper getInstance() {
        if (INSTANCE == null) INSTANCE = new GraphHelper();
        return INSTANCE;
    }

    @Override
    public void authenticateRequest(IHttpRequest request) {
        request.addHeader("Authorization", "Bearer " + accessToken);
    }

    /** GET /me; the callback runs off the UI thread. */
    public void getUser(String accessToken, ICallback<User> callback) {
        // Set before the request is built, since authenticateRequest reads this field when the
        // request goes out.
        this.accessToken = accessToken;
        graphClient.me().buildRequest().get(callback);
    }
}
