/*
 * Handler of the "anonymous" token scheme: both the direct path and the task path give a fresh
 * AnonymousAuthToken built from the context alone, ignoring the account and the URI held by the
 * base class.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import tasks.TokenTask;

import org.dmfs.android.authenticator.secrets.AnonymousAuthToken;
import org.dmfs.android.authenticator.secrets.AuthToken;

/**
 * Handles auth tokens of the "anonymous" scheme: accounts of servers that need no credentials.
 */
public class Anonymous extends AuthSchemeHandler
{
	public Anonymous(Context context, Uri authToken)
	{
		super(context, authToken);
	}


	@Override
	public String getLabel(Context context)
	{
		// an anonymous token grants nothing the user could be asked about
		return null;
	}


	@Override
	protected AuthToken createAuthToken(Context context, Account account)
	{
		return new AnonymousAuthToken(context);
	}


	@Override
	public TokenTask<? extends AuthToken> createTokenTask(Context context, Account account)
	{
		// The lambda captures context, and each execution creates a new token.
		return () -> new AnonymousAuthToken(context);
	}
}
