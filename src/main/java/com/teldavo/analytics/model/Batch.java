/*
 * Serializes collected hits plus device and app details into one JSON object for sending: toJson
 * nests the system block built by systemToJson, adds the send timestamp and uuid, then appends
 * each hit's own toJson output to a hits array. A JSONException in either method is printed and
 * the object built up to that point is still returned.
 */
package com.teldavo.analytics.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder for the batch of hit objects
 */
public final class Batch
{
    // hits list
    private static final String KEY_HITS = "hits";

    // system params list
    private static final String KEY_SYSTEM = "system";

    private static final String KEY_TIMESTAMP = "timestamp";

    private static final String KEY_UUID = "uuid";

    private static final String SYSTEM_KEY_APP_VERSION = "appVersion";

    private static final String SYSTEM_KEY_COUNTRY = "country";

    private static final String SYSTEM_KEY_DEVICE_HARDWARE_MODEL = "deviceHardwareModel";

    private static final String SYSTEM_KEY_LANGUAGE = "language";

    private static final String SYSTEM_KEY_PACKAGE_NAME = "appBundleIdentifier";

    private static final String SYSTEM_KEY_SCREEN_RESOLUTION = "screenResolution";

    private Batch()
    {
    }
    
    /**
     * @param params
     * @return the json representation of the system params.
     */
    private static JSONObject systemToJson(SystemParams params)
    {
        // params must be non-null because each of its six getters is called; the package name is
        // stored under the appBundleIdentifier key.
        JSONObject json = new JSONObject();
        try
        {
            json.put(SYSTEM_KEY_LANGUAGE, params.getLanguage());
            json.put(SYSTEM_KEY_COUNTRY, params.getCountry());
            json.put(SYSTEM_KEY_SCREEN_RESOLUTION, params.getScreenResolution());
            json.put(SYSTEM_KEY_PACKAGE_NAME, params.getPackageName());
            json.put(SYSTEM_KEY_APP_VERSION, params.getAppVersion());
            json.put(SYSTEM_KEY_DEVICE_HARDWARE_MODEL, params.getDeviceHardwareModel());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * @param params
     * @param hits
     * @param timeStamp
     * @param uuid
     * @return the json representation of the batch.
     */
    public static JSONObject toJson(SystemParams params, List<Hit> hits, long timeStamp, String uuid)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(KEY_SYSTEM, systemToJson(params));
            // The timeStamp argument is written as given; Analytics.getJsonBatch passes the
            // current time in seconds, the same unit each hit uses for its own timestamp.
            json.put(KEY_TIMESTAMP, timeStamp);
            json.put(KEY_UUID, uuid);
            JSONArray hitsArray = new JSONArray();
            // Each hit serializes itself, so subclass fields such as a purchase's price land in
            // its array entry; an empty list yields an empty hits array.
            for (Hit hit : hits)
            {
                hitsArray.put(hit.toJson());
            }
            json.put(KEY_HITS, hitsArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

}
