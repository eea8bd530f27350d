/*
 * Produces a token for one account by asking a Password, built from the context and the token URI,
 * for the account's auth token.
 */
package tasks;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * Gets a {@link UserCredentialsAuthToken} from the credentials stored with an account.
 */
public class UserCredentialsTokenTask implements TokenTask<UserCredentialsAuthToken>
{
	private final Context mContext;
	private final Account mAccount;
	private final Uri mAuthTokenUri;


	public UserCredentialsTokenTask(Context context, Account account, Uri authTokenUri)
	{
		mContext = context;
		mAccount = account;
		mAuthTokenUri = authTokenUri;
	}


	@Override
	public UserCredentialsAuthToken execute()
	{
		// The cast throws ClassCastException if Password returns another AuthToken type. A new
		// Password is created on every call.
		return (UserCredentialsAuthToken) new Password(mContext, mAuthTokenUri).getAuthToken(mContext, mAccount);
	}
}
