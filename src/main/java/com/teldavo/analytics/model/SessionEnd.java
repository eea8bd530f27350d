/*
 * Records the end of a session as a hit of type session-end, carrying the session length in
 * seconds.
 */
package com.teldavo.analytics.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder for session end analytics
 */
public class SessionEnd extends Hit
{
    public SessionEnd(int duration)
    {
        super(System.currentTimeMillis(), TYPE, null, null, null, null, null);
        this.mDuration = duration;
    }
    
    // duration of the session in seconds
    private static final String KEY_DURATION = "duration";
    
    private static final String TYPE = "session-end";
    
    private final int mDuration;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            // Zero or negative durations are left out: Analytics.sessionEnd truncates elapsed
            // milliseconds to seconds, so a 999 ms session gives 0 and no duration key.
            if (mDuration > 0)
            {
                json.put(KEY_DURATION, mDuration);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
