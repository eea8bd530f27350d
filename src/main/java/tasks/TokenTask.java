/*
 * Lets callers get a typed AuthToken from one method that may fail with authenticator, I/O or auth
 * scheme errors.
 */
package tasks;

import android.accounts.AuthenticatorException;

import java.io.IOException;

import authscheme.AuthSchemeException;

import org.dmfs.android.authenticator.secrets.AuthToken;

/**
 * A task that gets an {@link AuthToken} for an account.
 */
public interface TokenTask<T extends AuthToken>
{
	public T execute() throws AuthenticatorException, IOException, AuthSchemeException;
}
