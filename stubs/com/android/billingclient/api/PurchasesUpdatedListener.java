/*
 * Stand-in for Google Play billing's PurchasesUpdatedListener (4.0 API).
 */
package com.android.billingclient.api;

import java.util.List;


public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
