/*
 * Stand-in for Play services' GoogleApiAvailability: the error notification is written to the log.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;


public class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();


	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}


	public void showErrorNotification(Context context, int errorCode)
	{
		// No notification reaches the user, unlike Play services.
		Log.w("GoogleApiAvailability", "Google Play services error " + errorCode);
	}
}
