/*
 * Stand-in for Google Play billing's BillingClientStateListener (4.0 API).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult result);

	void onBillingServiceDisconnected();
}
