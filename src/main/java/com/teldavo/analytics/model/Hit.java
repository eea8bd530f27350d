/*
 * Base for every analytics hit: it holds the fields common to all hit kinds and writes them to
 * JSON, and each subclass calls super.toJson() and then adds its own keys to the returned object.
 * All fields are final, so a hit never changes after it is built.
 */
package com.teldavo.analytics.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the properties specific to an analytics hit
 */
public abstract class Hit
{
    // The ids of items
    private static final String KEY_CITY_ID = "cityId";

    private static final String KEY_ITEM_ID = "itemId";

    // ID of the page on which the event occurred
    private static final String KEY_PAGE_ID = "pageId";

    private static final String KEY_PRODUCT_IDENTIFIER = "productIdentifier";

    // timestamp in seconds - hit creation time
    private static final String KEY_TIMESTAMP = "timestamp";

    /*
     * model items
     */
    private static final String KEY_TYPE = "type";

    private static final String KEY_URL = "url";
    
    private final long mTimestamp;

    private final String mType;
    
    private final String mPageId;

    private final String mItemId;

    private final String mCityId;

    private final String mProductIdentifier;

    private final String mUrl;
    
    public Hit(long timestamp, String type, String pageId, String itemId, String cityId, 
            String productIdentifier, String url)
    {
        // The constructor takes milliseconds and stores whole seconds, truncating; for example
        // 2500 ms becomes 2.
        mTimestamp = timestamp / 1000;
        mType = type;
        mPageId = pageId;
        mItemId = itemId;
        mCityId = cityId;
        mProductIdentifier = productIdentifier;
        mUrl  = url;
    }
    
    /**
     * @return the json representation of this hit object.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The timestamp is always written, while each string field is written only when
            // non-null, so an absent value produces no key rather than a JSON null. A
            // JSONException is printed and the partly filled object returned.
            json.put(KEY_TIMESTAMP, mTimestamp);
            if (mType != null)
            {
                json.put(KEY_TYPE, mType);
            }
            if (mPageId != null)
            {
                json.put(KEY_PAGE_ID, mPageId);
            }
            if (mItemId != null)
            {
                json.put(KEY_ITEM_ID, mItemId);
            }
            if (mCityId != null)
            {
                json.put(KEY_CITY_ID, mCityId);
            }
            if (mProductIdentifier != null)
            {
                json.put(KEY_PRODUCT_IDENTIFIER, mProductIdentifier);
            }
            if (mUrl != null)
            {
                json.put(KEY_URL, mUrl);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
    
}
