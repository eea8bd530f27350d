package authscheme;

import android.content.Context;

import app.auth.AuthConfigurator;

/**
 * An auth token that knows how to configure an HTTP client with itself.
 */
public interface AuthScheme
{
	/**
	 * Returns the {@link AuthConfigurator} that applies this token to a client.
	 */
	public AuthConfigurator getAuthConfigurator(Context context);
}
