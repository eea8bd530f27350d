package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The secrets to access a server that doesn't require them.
 * </p>
 * <p>
 * If a server accepts any secrets we use the anonymous secret. We don't need to keep track of the instances, so they are all seen as equal.
 * 
 */
public class AnonymousSecret extends StoredSecret
{

	/**
	 * Restores the secret from it's string representation. This is used when creating a secret from it's string representation.
	 * 
	 * @param rawsecret
	 */
	@Override
	protected void restore(String rawsecret)
	{
		// nothing to do
	}


	@Override
	public String getTokenType()
	{
		// Fixed type name, kept distinct from anonymous_auth_token.
		return "anonymous_secret";
	}

	/**
	 * Used only by CREATOR, which fills the empty instance through readFromParcel.
	 */
	private AnonymousSecret()
	{
		// needed for parcing
	}

	/**
	 * Parcelable creator used for unmarshalling. It builds the instance with the private
	 * constructor, then reads the parcel into it.
	 */
	public final static Parcelable.Creator<AnonymousSecret> CREATOR = new Parcelable.Creator<AnonymousSecret>()
	{

		@Override
		public AnonymousSecret createFromParcel(Parcel source)
		{
			AnonymousSecret creds = new AnonymousSecret();
			creds.readFromParcel(source);
			return creds;
		}


		@Override
		public AnonymousSecret[] newArray(int size)
		{
			return new AnonymousSecret[size];
		}
	};
}
