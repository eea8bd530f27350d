/*
 * Stand-in for Google Play billing (com.android.billingclient, the 4.0 API the app calls): no store is reachable here, so it
 * answers unpaid. startConnection reports a finished setup on the main thread, queryPurchases answers OK with an empty list.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;


public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int OK = 0;
	}


	public static final class Builder
	{
		/**
		 * The listener is dropped here, so onPurchasesUpdated is never called, unlike the library.
		 */
		public Builder setListener(PurchasesUpdatedListener listener)
		{
			return this;
		}


		public Builder enablePendingPurchases()
		{
			return this;
		}


		public BillingClient build()
		{
			return new BillingClient();
		}
	}

	private boolean ready;


	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}


	public void startConnection(BillingClientStateListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = true;
			listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
		});
	}


	public boolean isReady()
	{
		return ready;
	}


	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>());
	}
}
