package app.auth;

import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;

/**
 * A common interface to access a custom {@link AuthSchemeFactory} for an {@link AbstractHttpClient} instance.
 */
public interface AuthConfigurator extends ClientCallback<AbstractHttpClient>
{
    /**
     * @return The {@link AuthSchemeFactory} instance (e.g. a BasicSchemeFactory).
     */
    public AuthSchemeFactory getSchemeFactory();
}
