/*
 * Records a purchase attempt as a hit of type purchase: the constructor stamps the current time
 * and product identifier through Hit, and toJson extends the base JSON with transaction id, state,
 * price, currency and error description. The five-argument constructor delegates with a null
 * product identifier, so that key is then omitted.
 */
package com.teldavo.analytics.model;

import com.teldavo.analytics.PurchaseState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder for purchase analytics
 */
public class Purchase extends Hit
{
    private static final String KEY_TRANSATION_ID = "transactionId";

    private static final String KEY_STATE = "state";

    private static final String KEY_PRICE = "price";

    private static final String KEY_CURRENCY = "currency";

    private static final String KEY_ERROR_DESCRIPTION = "errorDescription";

    private static final String TYPE = "purchase";

    private final String mTransactionId;
    
    private final PurchaseState mState;

    private final String mCurrency;

    private final Float mPrice;

    private final String mErrorDescription;

    public Purchase(String transactionId, PurchaseState state, float price, String currency, String errorDescription)
    {
        this(transactionId, state, price, currency, errorDescription, null);
    }

    public Purchase(String transactionId, PurchaseState state, float price, String currency, String errorDescription,
            String productIdentifier)
    {
        super(System.currentTimeMillis(), TYPE, null, null, null, productIdentifier, null);
        this.mTransactionId = transactionId;
        this.mState = state;
        // The float price is autoboxed into the Float field, so a price key is written for every
        // purchase, including a price of 0.
        this.mPrice = price;
        this.mCurrency = currency;
        this.mErrorDescription = errorDescription;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {   
            if (mTransactionId != null)
            {
                json.put(KEY_TRANSATION_ID, mTransactionId);
            }
            if (mState != null)
            {
                // The state is written as its toString() text, so the JSON value is a plain
                // string; the string fields around it are skipped when null.
                json.put(KEY_STATE, mState.toString());
            }
            if (mPrice != null)
            {
                json.put(KEY_PRICE, mPrice);
            }
            if (mCurrency != null)
            {
                json.put(KEY_CURRENCY, mCurrency);
            }
            if (mErrorDescription != null)
            {
                json.put(KEY_ERROR_DESCRIPTION, mErrorDescription);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
    
}
