/*
 * Stand-in for Play services' GoogleApiClient: only the callback interfaces that the app implements.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;


public abstract class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle bundle);

		/**
		 * No CAUSE_ constants are defined here, unlike Play services.
		 */
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
}
