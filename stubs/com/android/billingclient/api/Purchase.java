/*
 * Stand-in for Google Play billing's Purchase (4.0 API): the SKUs of a purchase and the result of a purchase query.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;


public class Purchase
{
	public static class PurchasesResult
	{
		private final int responseCode;
		private final List<Purchase> purchases;


		PurchasesResult(int responseCode, List<Purchase> purchases)
		{
			this.responseCode = responseCode;
			this.purchases = purchases;
		}


		public int getResponseCode()
		{
			return responseCode;
		}


		public List<Purchase> getPurchasesList()
		{
			return purchases;
		}
	}

	/**
	 * Nothing fills this list, so getSkus is always empty; the library reads SKUs from the
	 * purchase data.
	 */
	private final ArrayList<String> skus = new ArrayList<>();


	public ArrayList<String> getSkus()
	{
		return skus;
	}
}
