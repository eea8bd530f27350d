package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.secrets.ProtectedSecret;

/**
 * A secret shared between this app and a third party service.
 * 
 */
public class Secret extends ProtectedSecret
{

	/**
	 * Parcels are rebuilt through the private constructor, so the placeholder secret is replaced
	 * with whatever readFromParcel restores.
	 */
	public final static Parcelable.Creator<Secret> CREATOR = new Parcelable.Creator<Secret>()
	{
		@Override
		public Secret createFromParcel(Parcel source)
		{
			Secret result = new Secret();
			result.readFromParcel(source);
			return result;
		}


		@Override
		public Secret[] newArray(int size)
		{
			return new Secret[size];
		}
	};

	/**
	 * Set only by parse(), so getValue() returns null until the secret has been parsed.
	 */
	private String value;


	private Secret()
	{
		super("secret:x"); // dummy string which will be overwritten by Parcelable methods.
	}


	public Secret(Context context, SecurityToken token, String value)
	{
		// The token must be a RandomSecurityToken; any other SecurityToken fails this cast with a
		// ClassCastException.
		super(((RandomSecurityToken) token).getToken(), context, value);
	}


	@Override
	public String getType()
	{
		return "secret";
	}


	/**
	 * To be called before getValue() will return the secret value to unlock the secret for use.
	 * 
	 * @param token
	 *            The token the secret is bound to.
	 */
	public void unlock(Context context, RandomSecurityToken token)
	{
		super.unlockWithToken(context, token.getToken());
	}


	@Override
	protected void parse(String secret)
	{
		// Only the first field of the parsed secret is kept as the value.
		value = ProtectedSecret.split(secret, 1)[0];
	}


	/**
	 * Get the unlocked secret value.
	 */
	public String getValue()
	{
		return value;
	}

}
