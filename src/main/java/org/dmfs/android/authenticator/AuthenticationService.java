package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The {@link Service} that provides a bound {@link AccountAuthenticator} to the device account manager.
 */
public class AuthenticationService extends Service
{

	private AccountAuthenticator mAuthenticator;


	/**
	 * This is a wrapper for {@link AccountAuthenticator#getIBinder()}.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Android runs onCreate before onBind, so mAuthenticator is set here, and every bind
		// returns the same binder.
		return mAuthenticator.getIBinder();
	}


	/**
	 * Creates the service along with an {@link AccountAuthenticator}.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		mAuthenticator = new AccountAuthenticator(this);
	}

}
