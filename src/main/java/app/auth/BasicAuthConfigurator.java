/*
 * Turns a user credentials token into basic authentication for an HTTP client. getSchemeFactory
 * hands out one shared BasicSchemeFactory, and configure puts the token's user name and password
 * on the client.
 */
package app.auth;

import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.impl.auth.BasicSchemeFactory;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * Configurator for the basic authentication mechanism.
 */
public class BasicAuthConfigurator implements AuthConfigurator
{
    /**
     * Static and final, so every configurator returns this same factory instance.
     */
    private static final AuthSchemeFactory basicSchemeFactory = new BasicSchemeFactory();
    private UserCredentialsAuthToken       token;


    public BasicAuthConfigurator(UserCredentialsAuthToken token)
    {
        // Only the reference is kept; the token's fields are read each time configure runs.
        this.token = token;
    }


    @Override
    public AuthSchemeFactory getSchemeFactory()
    {
        return basicSchemeFactory;
    }


    @Override
    public void configure(AbstractHttpClient client)
    {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // ANY_PORT with ANY_HOST applies the credentials to any host and port; only the realm
        // argument from the token narrows the scope.
        credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, token.getDomain()), new UsernamePasswordCredentials(
            token.getUserName(), token.getPassword()));
        // Each call builds a new provider and sets it on the client in place of the one it had.
        client.setCredentialsProvider(credentialsProvider);
    }
}
