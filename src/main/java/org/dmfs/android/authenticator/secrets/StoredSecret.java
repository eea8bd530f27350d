/*
 * Keeps a secret's raw string and parses it lazily. After the string constructor, the subclass
 * fields stay unset until init passes the raw string to restore, whereas readFromParcel restores
 * at once. Parcels carry only the raw string.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A long term secret stored with an account. Its fields are read by {@link #init(Context)}.
 */
public abstract class StoredSecret implements Parcelable
{
	private String rawSecret;


	protected StoredSecret()
	{
		// filled by readFromParcel
	}


	public StoredSecret(String rawSecret)
	{
		this.rawSecret = rawSecret;
	}


	/**
	 * Reads the fields of the secret from its string representation.
	 */
	public void init(Context context)
	{
		// Can be called more than once; each call hands the same stored raw string to restore
		// again.
		restore(rawSecret);
	}


	protected abstract void restore(String rawSecret);


	public abstract String getTokenType();


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(rawSecret);
	}


	public void readFromParcel(Parcel source)
	{
		rawSecret = source.readString();
		restore(rawSecret);
	}
}
