package app.feed;

import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.CalendarItem;
import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.PageItem;
import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.WebCalItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The category of the feed. Contains the information and items associated with the category.
 */
public class FeedCategory
{
    /**
     * The name of the category.
     */
    public final String name;

    /**
     * The description of the category.
     */
    public final String description;

    /**
     * The items associated with the category.
     */
    public final WebCalItem[] items;

    /**
     * Initialize constructor for FeedCategory.
     *
     * @param jsonObject A {@link JSONObject} with the json data for the category.
     *
     * @throws JSONException
     */
    public FeedCategory(JSONObject jsonObject) throws JSONException
    {
        // A missing name or description becomes null. Only "items" is required.
        if (jsonObject.has("name"))
        {
            name = jsonObject.getString("name");
        }
        else
        {
            name = null;
        }

        if (jsonObject.has("description"))
        {
            description = jsonObject.getString("description");
        }
        else
        {
            description = null;
        }

        // getJSONArray throws JSONException when "items" is absent.
        JSONArray jsonArray = jsonObject.getJSONArray("items");
        int length = jsonArray.length();
        items = new WebCalItem[length];

        // The array keeps the JSON length. An item_class other than "page" or "calendar" leaves a
        // null slot at that index, so readers must skip nulls.
        for (int i = 0; i < length; i++)
        {
            // Reuses the parameter for each element. The top-level object is not read after this
            // point.
            jsonObject = jsonArray.getJSONObject(i);
            String item_class = jsonObject.getString("item_class");

            if (item_class.equals("page"))
            {
                items[i] = new PageItem(jsonObject.getJSONObject("item"));
            }
            else if (item_class.equals("calendar"))
            {
                items[i] = new CalendarItem(jsonObject.getJSONObject("item"));
            }
        }
    }
}
