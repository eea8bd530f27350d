/*
 * Answers Android account manager requests for this app's account type without showing any
 * activity, returning bundles built by result (account name and type) or by error (code and
 * message). A new account is registered with addAccountExplicitly and then goes through
 * updateCredentials, which stores the joined secret as the account password and sets the account's
 * token type to "password:". Token and label requests go through AuthSchemeHandler.getHandler,
 * which picks a handler by the scheme of the token type; any failure there becomes an error bundle
 * or a null label.
 */
package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.util.AccountHelper;

import org.dmfs.android.authenticator.secrets.ProtectedSecret;

/**
 * The authenticator of the app's accounts. The app has no screens, so each call answers from the account manager, the given options and the
 * {@link AuthSchemeHandler}s. Options of addAccount and updateCredentials: {@link AccountManager#KEY_ACCOUNT_NAME} (also the user name),
 * {@link AccountManager#KEY_PASSWORD} and "domain".
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator
{
	private final Context mContext;


	public AccountAuthenticator(Context context)
	{
		super(context);
		mContext = context;
	}


	/**
	 * Adds a password account when the options hold a name and a password, else returns the app's (anonymous) account.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		// options may be null. Unless both a name and a password are given, no account is created
		// and the account from AccountHelper is returned instead.
		String name = options == null ? null : options.getString(AccountManager.KEY_ACCOUNT_NAME);
		if (name == null || options.getString(AccountManager.KEY_PASSWORD) == null)
		{
			return result(AccountHelper.getAccount(mContext));
		}
		Account account = new Account(name, accountType);
		// The account is added with no password or user data, and a false result is reported as an
		// existing account. The credentials are then stored by the updateCredentials call below,
		// whose bundle becomes the answer.
		if (!AccountManager.get(mContext).addAccountExplicitly(account, null, null))
		{
			return error(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account exists: " + name);
		}
		return updateCredentials(response, account, authTokenType, options);
	}


	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		try
		{
			Bundle result = result(account);
			// The handler is chosen by the requested token type, not by the type stored with the
			// account, and the toString of the token that execute returns becomes the auth token
			// string.
			result.putString(AccountManager.KEY_AUTHTOKEN, AuthSchemeHandler.getHandler(mContext, authTokenType).createTokenTask(mContext, account).execute()
				.toString());
			return result;
		}
		catch (Exception e)
		{
			// Any exception, an unknown scheme or a failed token task alike, is reported as bad
			// authentication with the exception's text.
			return error(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, e.toString());
		}
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		try
		{
			return AuthSchemeHandler.getHandler(mContext, authTokenType).getLabel(mContext);
		}
		catch (Exception e)
		{
			// An unknown token type gives null rather than an exception.
			return null;
		}
	}


	/**
	 * Confirms when the options hold the account's password, or when the account has none.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		String password = options == null ? null : options.getString(AccountManager.KEY_PASSWORD);
		// The password is read from the account manager first; only when one exists is the stored
		// secret loaded through a Password handler and its password compared with the option by
		// equals.
		boolean confirmed = AccountManager.get(mContext).getPassword(account) == null
			|| new Password(mContext, Uri.parse("password:")).loadSecret(mContext, account).getPassword().equals(password);
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, confirmed);
		return result;
	}


	/**
	 * The app's accounts have no features.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		Bundle result = new Bundle();
		// True only when no features are asked for; a null array counts as none.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}


	/**
	 * Stores the credentials of the options with the account, which then authenticates with the "password:" scheme.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		String password = options == null ? null : options.getString(AccountManager.KEY_PASSWORD);
		if (password == null)
		{
			return error(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no password");
		}
		AccountManager accountManager = AccountManager.get(mContext);
		// Account name, password and the optional "domain" option, which may be null, are joined
		// by ProtectedSecret into the one string stored as the account password.
		accountManager.setPassword(account, ProtectedSecret.join(account.name, password, options.getString("domain")));
		// Written on every update, replacing any earlier "authtoken_type" value.
		accountManager.setUserData(account, "authtoken_type", "password:");
		return result(account);
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		// Callers get an UnsupportedOperationException rather than an error bundle.
		throw new UnsupportedOperationException("no screens to edit properties");
	}


	/**
	 * account must not be null, since its name and type are read directly.
	 */
	private static Bundle result(Account account)
	{
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}


	private static Bundle error(int code, String message)
	{
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, code);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
		return result;
	}
}
