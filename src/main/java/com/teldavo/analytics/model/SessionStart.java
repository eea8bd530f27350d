/*
 * Records the start of a session as a hit of type session-start.
 */
package com.teldavo.analytics.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * holder for session start analytics
 */
public class SessionStart extends Hit
{
    private final String mName;

    private static final String KEY_NAME = "name";

    private static final String TYPE = "session-start";

    public SessionStart(String url)
    {
        super(System.currentTimeMillis(), TYPE, null, null, null, null, null);
        // The url argument is kept in mName and written under the name key, not the base url key,
        // which stays null; a null url writes no name.
        this.mName = url;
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
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
