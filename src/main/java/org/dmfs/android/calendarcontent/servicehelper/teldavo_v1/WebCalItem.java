/*
 * Reads one JSON object describing a webcal feed into package fields that subclasses and the
 * getters share. The name comes from "name", falling back to "section_title", and the icon pairs
 * the "icon" value with its unquoted etag. A category_id is turned into a word through a static
 * table. Season, sport, subtitle and country stay null when absent or JSON null. Any JSONException
 * while reading is logged and rethrown with a prefixed message.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import feed.IconEntry;
import encoding.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item from the web cal service that corresponds to a webcal feed.
 */
public abstract class WebCalItem
{
	
	/**
	 * Maps category ids 1 to 6 to names; any other id, e.g. 7, leaves category null because get
	 * finds no entry.
	 */
	static final private Map<Integer, String> categoryNames = new HashMap<Integer, String>(6);
	private JSONObject json;
	String name;
	IconEntry icon;
	String url;
	String category;
	String season;
	String sport;
	String label;
	String country;
	String subtitle;
	int itemId;
	String productTitle;
	String description;
	
	
	static
	{
		categoryNames.put(1, "holidays");
		categoryNames.put(2, "sport");
		categoryNames.put(3, "weather");
		categoryNames.put(4, "finance");
		categoryNames.put(5, "misc");
		categoryNames.put(6, "tv");
	}
	

	public WebCalItem(JSONObject jsonObj) throws JSONException
	{
		json = jsonObj;
		try
		{
			name = jsonObj.optString("name", jsonObj.optString("section_title"));
			if (name == null)
			{
				throw new JSONException("No title of any kind prent");
			}
			icon = new IconEntry(jsonObj.optString("icon"), StringUtils.unquote(jsonObj.optString("icon_etag")));
			url = jsonObj.optString("url");
			// A missing or non-numeric item_id yields -1.
			itemId = jsonObj.optInt("item_id", -1);
			
			if (jsonObj.has("product_title"))
			{
				productTitle = jsonObj.getString("product_title");
			}
			
			if (jsonObj.has("description"))
			{
				description = jsonObj.getString("description");
			}
			
			if (jsonObj.has("category_id") && !jsonObj.isNull("category_id"))
			{
				category = categoryNames.get(jsonObj.getInt("category_id"));
			}
			
			if (jsonObj.has("season") && !jsonObj.isNull("season"))
			{
				season = jsonObj.getString("season");
			}
			
			if (jsonObj.has("sport") && !jsonObj.isNull("sport"))
			{
				sport = jsonObj.getString("sport");
			}
			
			if (jsonObj.has("subtitle") && !jsonObj.isNull("subtitle"))
			{
				subtitle = jsonObj.getString("subtitle");
			}
			
			if(jsonObj.has("country") && !jsonObj.isNull("country"))
			{
				country = jsonObj.getString("country");
			}
			
		}
		catch (JSONException e)
		{
			Log.d("WebCalItem", "JSON Parse Exception");
			e.printStackTrace();
			// Only the message is carried over, so the original stack trace survives solely in the
			// printStackTrace output above.
			throw new JSONException("WebCalItem exception: " + e.getMessage());
		}
	}
	
	/**
	 * @return the icon
	 */
	public IconEntry getIcon()
	{
		return icon;
	}
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the url to download this
	 */
	public String getUrl()
	{
		return url;
	}
	
}
