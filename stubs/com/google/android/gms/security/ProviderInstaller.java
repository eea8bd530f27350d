/*
 * Stand-in for Play services' ProviderInstaller: this host has no Play services, so, as on a device without them, installing the
 * security provider fails; the listener hears it on the main thread with ConnectionResult.SERVICE_MISSING.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;


public class ProviderInstaller
{
	public interface ProviderInstallListener
	{
		void onProviderInstalled();

		void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
	}


	public static void installIfNeededAsync(Context context, ProviderInstallListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onProviderInstallFailed(ConnectionResult.SERVICE_MISSING, null));
	}
}
