/*
 * Records a screen view as a hit of type screen, adding the screen title under the name key to the
 * base hit JSON when it is non-null.
 */
package com.teldavo.analytics.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder for screen specific analytics
 */
public class Screen extends Hit
{
    public Screen(String name)
    {
        this(name, null, null);
    }

    public Screen(String name, String pageId, String itemId)
    {
        // City id, product identifier and url are always null for screens; the one-argument
        // constructor also leaves page and item ids unset.
        super(System.currentTimeMillis(), TYPE, pageId, itemId, null, null, null);
        this.mName = name;
    }

    private static final String KEY_NAME = "name";

    private static final String TYPE = "screen";

    private final String mName;

    @Override
    public JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            if (mName != null)
            {
                json.put(KEY_NAME, mName);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
    
    
    
}
