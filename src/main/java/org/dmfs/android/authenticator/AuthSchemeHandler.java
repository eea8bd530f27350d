/*
 * Base of the per-scheme token handlers, with a static factory that parses the token type as a URI
 * and returns Password for scheme "password" and Anonymous for "anonymous". Each handler keeps the
 * parsed URI. Subclasses supply the label, the direct token and a token task; getAuthToken only
 * delegates to createAuthToken, and getStoredSecret reads the account manager password.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import authscheme.AuthSchemeException;
import tasks.TokenTask;

import org.dmfs.android.authenticator.secrets.AuthToken;

/**
 * Handles the auth tokens of one scheme. The scheme is the URI scheme of the auth token type, like "password:" or "anonymous:".
 */
public abstract class AuthSchemeHandler
{
	protected Uri mAuthTokenUri;


	public AuthSchemeHandler(Context context, Uri authTokenUri)
	{
		// Only the URI is kept; the context is not stored.
		mAuthTokenUri = authTokenUri;
	}


	/**
	 * Returns the handler of the given auth token type.
	 * 
	 * @throws AuthSchemeException
	 *             if no handler serves the scheme of the token type.
	 */
	public static AuthSchemeHandler getHandler(Context context, String authTokenType) throws AuthSchemeException
	{
		Uri uri = Uri.parse(authTokenType);
		// getScheme gives the part before the first colon, so "password:" and "password:x" both
		// select Password; every call builds a new handler.
		if ("password".equals(uri.getScheme()))
		{
			return new Password(context, uri);
		}
		if ("anonymous".equals(uri.getScheme()))
		{
			return new Anonymous(context, uri);
		}
		throw new AuthSchemeException("unknown auth token type " + authTokenType);
	}


	public abstract String getLabel(Context context);


	protected abstract AuthToken createAuthToken(Context context, Account account);


	public abstract TokenTask<? extends AuthToken> createTokenTask(Context context, Account account) throws AuthenticatorException, IOException,
		AuthSchemeException;


	/**
	 * Returns the secret stored with the account (its password in the account manager).
	 */
	public String getStoredSecret(Context context, Account account)
	{
		// For accounts set up by AccountAuthenticator this is the joined string from
		// ProtectedSecret, not the bare password.
		return AccountManager.get(context).getPassword(account);
	}


	/**
	 * Returns the auth token of the account.
	 */
	public AuthToken getAuthToken(Context context, Account account)
	{
		return createAuthToken(context, account);
	}
}
