/*
 * Request interceptor that fills in the target authentication state before a request is sent, so
 * credentials go out with the first request instead of after a 401 challenge. It creates a scheme
 * from the given factory and pairs it with the credentials that the client's provider holds for
 * the request's host and port.
 */
package app.dav;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHeaders;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpCoreContext;

import java.io.IOException;

public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    private final AuthSchemeFactory authSchemeFactory;

    public PreemptiveAuthInterceptor(AuthSchemeFactory schemeFactory) {
        authSchemeFactory = schemeFactory;
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        if (authSchemeFactory != null) {
            // The auth state, target host and credentials provider are read from the context that
            // the client fills in for each execution.
            AuthState authState = (AuthState) context.getAttribute(HttpClientContext.TARGET_AUTH_STATE);

            // Once a scheme is set, later requests sharing the same context leave it alone.
            if (authState.getAuthScheme() == null) {
                HttpHost targetHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
                CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute(HttpClientContext.CREDS_PROVIDER);

                Credentials creds = credentialsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                if (creds != null) {

                    // Drops any Authorization header already on the request before the new scheme
                    // and credentials are installed.
                    request.removeHeaders(HttpHeaders.AUTHORIZATION);

                    authState.setAuthScheme(this.authSchemeFactory.newInstance(request.getParams()));


                    authState.setCredentials(creds);
                }
            }
        }
    }
}
