package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A long term auth token with user credentials attached.
 * 
 */
public class UserCredentialsSecret extends StoredSecret
{

	private String userName;
	private String password;
	private String domain;


	/**
	 * Restores the secret from it's string representation. This is used when creating a secret from it's string representation.
	 * 
	 * @param rawSecret
	 */
	public UserCredentialsSecret(String rawSecret)
	{
		// Apart from the private parcel constructor this is the only constructor, so instances
		// come from a raw string or a parcel.
		super(rawSecret);
	}


	@Override
	protected void restore(String rawSecret)
	{
		// The raw secret must hold three fields in the order user name, password, domain.
		String[] fields = ProtectedSecret.split(rawSecret, 3);

		userName = fields[0];
		password = fields[1];
		domain = fields[2];
	}


	@Override
	public String getTokenType()
	{
		return "user_creds_secret";
	}

	/**
	 * Used only by CREATOR. The fields stay null until readFromParcel fills the instance.
	 */
	private UserCredentialsSecret()
	{
		// needed for parcing
	}

	public final static Parcelable.Creator<UserCredentialsSecret> CREATOR = new Parcelable.Creator<UserCredentialsSecret>()
	{

		@Override
		public UserCredentialsSecret createFromParcel(Parcel source)
		{
			UserCredentialsSecret creds = new UserCredentialsSecret();
			creds.readFromParcel(source);
			return creds;
		}


		@Override
		public UserCredentialsSecret[] newArray(int size)
		{
			return new UserCredentialsSecret[size];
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
