package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.solnevex.ObfuscatorProvider;

import java.util.Arrays;

/**
 * A secret that is kept obfuscated and bound to a token. Its value can be read only after {@link #unlockWithToken(Context, String)} with the
 * same token. The string form is "type:payload".
 */
public abstract class ProtectedSecret implements Parcelable
{
	private final static String SEPARATOR = "\n";

	private String payload;


	public ProtectedSecret(String rawSecret)
	{
		// Drops everything up to and including the first ':', so "t:xyz" keeps "xyz"; a string
		// without ':' is kept whole, because indexOf returns -1 and substring(0) is the full text.
		payload = rawSecret.substring(rawSecret.indexOf(':') + 1);
	}


	/**
	 * Binds the value to the token.
	 */
	public ProtectedSecret(String token, Context context, String value)
	{
		payload = ObfuscatorProvider.INSTANCE.obfuscateText(context, token, value);
	}


	/**
	 * Reveals the value with the token the secret is bound to and hands it to {@link #parse(String)}.
	 */
	public void unlockWithToken(Context context, String token)
	{
		parse(ObfuscatorProvider.INSTANCE.deobfuscateText(context, token, payload));
	}


	public abstract String getType();


	protected abstract void parse(String secret);


	/**
	 * Joins fields to the string form that {@link #split(String, int)} splits; null fields at the end are left out, so that split gives them
	 * back as null, other null fields become empty.
	 */
	public static String join(String... fields)
	{
		int count = fields.length;
		while (count > 0 && fields[count - 1] == null)
		{
			--count;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; ++i)
		{
			result.append(i > 0 ? SEPARATOR : "").append(fields[i] == null ? "" : fields[i]);
		}
		return result.toString();
	}


	/**
	 * Splits a string made by {@link #join(String...)} into count fields; fields that it left out are null.
	 */
	public static String[] split(String secret, int count)
	{
		// With a positive limit, String.split keeps empty pieces and leaves any extra separators
		// inside the last piece, and copyOf pads the result with null. For example, "a\n\nb" split
		// into 4 gives a, empty, b and null. A join of only nulls gives "", which splits back to
		// an empty first field rather than null.
		return Arrays.copyOf(secret.split(SEPARATOR, count), count);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(payload);
	}


	public void readFromParcel(Parcel source)
	{
		payload = source.readString();
	}
}
