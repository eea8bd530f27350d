/*
 * Stand-in for Play services' ProviderInstaller: a device with Play billing has Play services, so the security provider is reported
 * installed; the listener hears it on the main thread.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;


public class ProviderInstaller
{
	public interface ProviderInstallListener
	{
		void onProviderInstalled();

		void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
	}


	public static void installIfNeededAsync(Context context, ProviderInstallListener listener)
	{
		// Installs nothing and never calls onProviderInstallFailed, unlike Play services.
		new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
	}
}
