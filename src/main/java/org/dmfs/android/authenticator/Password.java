/*
 * Auth scheme handler for token URIs with the "password" scheme. It builds tokens from an
 * account's stored secret (user name, password, domain) and delegates token tasks to
 * UserCredentialsTokenTask, passing the token URI along. loadSecret wraps the stored secret and
 * initialises it with the context before its values are read.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import authscheme.AuthSchemeException;
import tasks.TokenTask;
import tasks.UserCredentialsTokenTask;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

/**
 * Handles auth tokens of the "password" scheme, creating {@link UserCredentialsAuthToken}s from the stored {@link UserCredentialsSecret} of an
 * {@link Account}.
 */
public class Password extends AuthSchemeHandler
{
	private String label;


	public Password(Context context, final Uri authToken)
	{
		super(context, authToken);
		// This check runs after the superclass constructor, so a null or wrong-scheme URI reaches
		// super before it is rejected.
		if (authToken == null || !"password".equals(authToken.getScheme()))
		{
			throw new IllegalArgumentException("invalid auth token type for Password authentication: " + authToken);
		}
	}


	@Override
	public String getLabel(Context context)
	{
		// The label is cached only once the lookup succeeds. If the string resource is missing
		// (resId 0), null is returned and the lookup repeats on the next call.
		if (label == null)
		{
			Resources res = context.getResources();
			int resId = res.getIdentifier("org_dmfs_android_authenticator_authtoken_label_password", "string", context.getPackageName());
			if (resId != 0)
			{
				label = res.getString(resId);
			}
		}
		return label;
	}


	@Override
	protected AuthToken createAuthToken(Context context, Account account)
	{
		UserCredentialsSecret credentials = loadSecret(context, account);
		return new UserCredentialsAuthToken(context, credentials.getUserName(), credentials.getPassword(), credentials.getDomain());
	}


	@Override
	public TokenTask<? extends AuthToken> createTokenTask(Context context, Account account) throws AuthenticatorException, IOException, AuthSchemeException
	{
		return new UserCredentialsTokenTask(context, account, mAuthTokenUri);
	}


	public UserCredentialsSecret loadSecret(Context context, Account account)
	{
		// init must run before the getters are used, as createAuthToken relies on loadSecret
		// returning an initialised secret.
		UserCredentialsSecret result = new UserCredentialsSecret(getStoredSecret(context, account));
		result.init(context);
		return result;
	}

}
