/*
 * Parses a page JSON object: the shared item fields come from the superclass, then an optional
 * page_identifier label, an optional array of FeedCategory sections and the subscription id. Any
 * JSONException raised while reading these is logged and replaced by a generic JSONException.
 * ServiceHelper treats that as a failed sync.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.util.Log;

import app.feed.FeedCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopCategory extends WebCalItem
{

	/**
	 * Stays null when the JSON has no page_sections. getSectionCount then reports 0, so loops over
	 * sections are skipped.
	 */
	private FeedCategory[] sections;
	public final String appSubscriptionId;


	public TopCategory(JSONObject data) throws JSONException
	{
		super(data);
		try
		{
			if (data.has("page_identifier"))
			{
				label = data.getString("page_identifier");
			}

			if (data.has("page_sections"))
			{
				JSONArray sections = data.getJSONArray("page_sections");

				this.sections = new FeedCategory[sections.length()];

				for (int i = 0; i < sections.length(); i++)
				{
					JSONObject section = sections.getJSONObject(i);
					this.sections[i] = new FeedCategory(section);
				}

			}
			// Defaults to an empty string, which ServiceHelper takes as "no subscription id".
			appSubscriptionId = data.optString("app_subscription_identifier", "");
		}
		catch (JSONException e)
		{
			Log.e("TopCategory", "Missing field or Another JSON execption");
			Log.d("TopCategory", "Exception Message: " + e.getMessage());
			e.printStackTrace();
			// The new exception carries only a generic message; the original cause appears only in
			// the log output.
			throw new JSONException("Unable to instantiate top category");
		}

	}


	public FeedCategory getSection(int pos)
	{
		return sections[pos];
	}


	public int getSectionCount()
	{
		return sections == null ? 0 : sections.length;
	}

}
