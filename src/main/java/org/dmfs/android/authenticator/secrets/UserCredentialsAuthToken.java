package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.auth.AuthConfigurator;
import app.auth.BasicAuthConfigurator;

/**
 * A short term auth token with user credentials attached.
 * 
 */
public class UserCredentialsAuthToken extends AuthToken
{

	private String userName;
	private String password;
	private String domain;


	/**
	 * Creates a new instance of this auth token.
	 * 
	 * @param context
	 *            A Context.
	 * @param userName
	 *            The user name.
	 * @param password
	 *            The user's password.
	 * @param domain
	 *            The domain of the user.
	 */
	public UserCredentialsAuthToken(Context context, String userName, String password, String domain)
	{
		// The same three values go to the superclass and are also kept locally for the getters.
		super(context, userName, password, domain);
		this.userName = userName;
		this.password = password;
		this.domain = domain;
	}


	/**
	 * Restores the secret from it's string representation. This is used when creating a secret from it's string representation.
	 * 
	 * @param rawAuthToken
	 */
	public UserCredentialsAuthToken(String rawAuthToken)
	{
		// This constructor sets none of the local fields itself.
		super(rawAuthToken);
	}


	@Override
	protected void restore(String rawAuthToken)
	{
		// Reads three fields in the order they are passed to the superclass constructor: user
		// name, password, domain.
		String[] fields = ProtectedSecret.split(rawAuthToken, 3);

		userName = fields[0];
		password = fields[1];
		domain = fields[2];
	}


	@Override
	public String getTokenType()
	{
		return "user_creds_auth_token";
	}


	@Override
	public AuthConfigurator getAuthConfigurator(Context context)
	{
		return new BasicAuthConfigurator(this);
	}

	/**
	 * Used only by CREATOR. The fields stay null until readFromParcel fills the instance.
	 */
	private UserCredentialsAuthToken()
	{
		// needed for parcing
	}

	public final static Parcelable.Creator<UserCredentialsAuthToken> CREATOR = new Parcelable.Creator<UserCredentialsAuthToken>()
	{

		@Override
		public UserCredentialsAuthToken createFromParcel(Parcel source)
		{
			UserCredentialsAuthToken creds = new UserCredentialsAuthToken();
			creds.readFromParcel(source);
			return creds;
		}


		@Override
		public UserCredentialsAuthToken[] newArray(int size)
		{
			return new UserCredentialsAuthToken[size];
		}
	};


	/**
	 * Provides access to the password.
	 * 
	 * @return the password.
	 */
	public String getPassword()
	{
		return password;
	}


	/**
	 * Provides access to the domain.
	 * 
	 * @return the domain.
	 */
	public String getDomain()
	{
		return domain;
	}


	/**
	 * Provides access to the user name.
	 * 
	 * @return the user name.
	 */
	public String getUserName()
	{
		return userName;
	}
}
