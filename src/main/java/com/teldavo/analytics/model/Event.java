/*
 * Records a named event as a hit: the constructors fill the shared Hit fields with type event and
 * the current time, and toJson adds name, category and label on top of the base fields, skipping
 * any that are null.
 */
package com.teldavo.analytics.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder for event analytics
 */
public class Event extends Hit
{
    private static final String KEY_NAME = "name";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_LABEL = "label";

    private static final String TYPE = "event";

    private final String mName;

    private final String mCategory;

    private final String mLabel;

    public Event(String name, String category, String label)
    {
        this(name, category, label, null, null, null);
    }

    public Event(String name, String category, String label, String pageId, String itemId, String productIdentifier)
    {
        // City id and url are passed as null, so an event's JSON never carries those keys; the
        // three-argument constructor also leaves page, item and product ids out.
        super(System.currentTimeMillis(), TYPE, pageId, itemId, null, productIdentifier, null);
        mName = name;
        mCategory = category;
        mLabel = label;
    }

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
            if (mCategory != null)
            {
                json.put(KEY_CATEGORY, mCategory);
            }
            if (mLabel != null)
            {
                json.put(KEY_LABEL, mLabel);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    

}
