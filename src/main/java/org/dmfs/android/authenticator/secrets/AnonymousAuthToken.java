package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.auth.AuthConfigurator;

import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;

/**
 * The secrets to access a server that doesn't require them.
 * </p>
 * <p>
 * If a server accepts any secrets we use the anonymous secret. We don't need to keep track of the instances, so they are all seen as equal.
 * 
 */
public class AnonymousAuthToken extends AuthToken
{

	/**
	 * This type has no fields of its own, so all state lives in the superclass.
	 */
	public AnonymousAuthToken(Context context)
	{
		super(context);
	}


	/**
	 * Restores the secret from it's string representation. This is used when creating a secret from it's string representation.
	 * 
	 * @param rawAuthToken
	 */
	@Override
	protected void restore(String rawAuthToken)
	{
		// nothing to do
	}


	@Override
	public String getTokenType()
	{
		return "anonymous_auth_token";
	}


	/**
	 * Returns a configurator that sets no credentials and no auth scheme.
	 */
	@Override
	public AuthConfigurator getAuthConfigurator(Context context)
	{
		return new AuthConfigurator()
		{
			@Override
			public AuthSchemeFactory getSchemeFactory()
			{
				return null;
			}


			@Override
			public void configure(AbstractHttpClient client)
			{
				// no credentials
			}
		};
	}

	/**
	 * Used only by CREATOR, which fills the empty instance through readFromParcel.
	 */
	private AnonymousAuthToken()
	{
		// needed for parcing
	}

	/**
	 * Parcelable creator used for unmarshalling. It builds the instance with the private
	 * constructor, then reads the parcel into it.
	 */
	public final static Parcelable.Creator<AnonymousAuthToken> CREATOR = new Parcelable.Creator<AnonymousAuthToken>()
	{

		@Override
		public AnonymousAuthToken createFromParcel(Parcel source)
		{
			AnonymousAuthToken creds = new AnonymousAuthToken();
			creds.readFromParcel(source);
			return creds;
		}


		@Override
		public AnonymousAuthToken[] newArray(int size)
		{
			return new AnonymousAuthToken[size];
		}
	};
}
