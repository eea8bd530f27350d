/*
 * Keeps a token as one raw string and lets a subclass derive its fields from it through restore,
 * which runs whenever the string constructor or readFromParcel sets that string. Parcels carry
 * only the raw string, and toString returns it, so both paths rebuild the token from the same
 * form.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import authscheme.AuthScheme;

/**
 * A short term token to access a server. Its string representation holds its fields (see {@link ProtectedSecret#join(String...)}).
 */
public abstract class AuthToken implements Parcelable, AuthScheme
{
	private String rawAuthToken;


	protected AuthToken()
	{
		// filled by readFromParcel
	}


	public AuthToken(Context context, String... fields)
	{
		rawAuthToken = ProtectedSecret.join(fields);
	}


	/**
	 * Restores the token from its string representation.
	 */
	public AuthToken(String rawAuthToken)
	{
		this.rawAuthToken = rawAuthToken;
		// restore runs inside this constructor, so subclass field initializers run after it and
		// overwrite anything restore assigned to a field that has one.
		restore(rawAuthToken);
	}


	protected abstract void restore(String rawAuthToken);


	public abstract String getTokenType();


	/**
	 * Returns the string representation that {@link #AuthToken(String)} restores.
	 */
	@Override
	public String toString()
	{
		return rawAuthToken;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(rawAuthToken);
	}


	public void readFromParcel(Parcel source)
	{
		rawAuthToken = source.readString();
		restore(rawAuthToken);
	}
}
