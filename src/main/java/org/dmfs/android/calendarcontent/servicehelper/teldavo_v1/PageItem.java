/*
 * Passes the JSON object unchanged to WebCalItem, whose constructor may throw JSONException on bad
 * data.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog item that is a page of further sections (item_class "page").
 */
public class PageItem extends WebCalItem
{
	public PageItem(JSONObject data) throws JSONException
	{
		super(data);
	}
}
