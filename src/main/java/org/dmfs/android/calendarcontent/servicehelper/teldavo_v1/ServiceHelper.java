/*
 * Fetches pages from a remote API and stores each page with its sections, items and icons in
 * SQLite through the base-class upsert helpers; it also builds lists of top pages, fills in page
 * URL templates and posts analytics batches. The constructor loads or creates a persistent
 * per-install UID in shared preferences and reads two URL templates from string resources. That
 * UID goes out as the X-USER-ID header and as the "u" URL parameter. Every network call first
 * creates a fresh RandomSecurityToken, gets the API-token Secret bound to it and unlocks it before
 * reading its value, because Secret.getValue is meant to be called only after unlock. syncPage
 * writes the whole page tree in one transaction.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teldavo.analytics.Analytics;
import com.teldavo.analytics.model.SystemParams;

import app.feed.FeedCategory;
import app.util.FetchResponse;
import app.util.HttpFetcher;
import app.util.HttpPoster;
import app.util.PlayLocationTracker;

import encoding.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract;
import org.dmfs.android.calendarcontent.secrets.ISecretProvider;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides data from the calendar content API.
 * 
 */
public class ServiceHelper extends AbstractServiceHelper
{
	private final SQLiteDatabase database;
	private final Context context;
	private final String pageUrl;
	private final String startPageUrl;
	private final PlayLocationTracker locationProvider;
	private final SharedPreferences prefs;
	/**
	 * Stable per-install id, generated once and then reused on every later construction from the
	 * "UID" preference.
	 */
	private final String uid;
	private final String packageName;


	/**
	 * Throws a RuntimeException if either the start-page or the page URL string resource is
	 * missing, so a misconfigured app fails here rather than on the first sync.
	 */
	public ServiceHelper(Context context, SQLiteDatabase db, PlayLocationTracker locationProvider)
	{
		database = db;
		this.context = context.getApplicationContext();
		this.locationProvider = locationProvider;

		// get a unique id
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String storedUid = prefs.getString("UID", null);
		if (storedUid == null)
		{
			// no uid yet, generate one and store it in the prefs
			storedUid = UUID.nameUUIDFromBytes(generateUid().getBytes()).toString();
			// commit() writes synchronously, so the new UID is persisted before it is used in any
			// request.
			prefs.edit().putString("UID", storedUid).commit();
		}
		uid = storedUid;

		packageName = context.getPackageName();

		// Uses the application context's resources, so the helper does not hold on to the caller's
		// context.
		Resources res = this.context.getResources();
		int resId = res.getIdentifier("org_dmfs_android_calendarcontent_start_page_url", "string", packageName);
		if (resId == 0)
		{
			throw new RuntimeException("could not get start page url, forgot to set org_dmfs_android_calendarcontent_start_page_url?");
		}
		int pageResId = res.getIdentifier("org_dmfs_android_calendarcontent_page_url", "string", packageName);
		if (pageResId == 0)
		{
			throw new RuntimeException("could not get page url, forgot to set org_dmfs_android_calendarcontent_page_url?");
		}

		startPageUrl = res.getString(resId);
		pageUrl = res.getString(pageResId);

	}


	/**
	 * Combines the api id of a page with the id of an item.
	 * 
	 * @return A unique id for the combination of input parameters.
	 */
	private long combineIds(long apiId, long wcItemId)
	{
		// Puts apiId into the upper 32 bits and adds the item id, e.g. apiId 3 and wcItemId 7 give
		// 3 * 4294967296 + 7 = 12884901895. Results stay distinct only while wcItemId is between 0
		// and 2^32 - 1.
		return (apiId << 32) + wcItemId;
	}


	/**
	 * Fetches a page from the API and stores it with its sections and items.
	 * 
	 * @param itemId
	 *            The id of the page, or 0 to use the id delivered with the page.
	 * @param url
	 *            URL to fetch data from
	 * @param etag
	 *            The last known ETag of the page.
	 * @return The page id, 0 if the page did not change, or -1 if the sync failed.
	 */
	@Override
	public long syncPage(long itemId, String url, String etag)
	{
		FetchResponse result = null;
		try
		{
			// A new token is created for each call, and the secret is bound to it and unlocked
			// with that same token.
			RandomSecurityToken token = new RandomSecurityToken();
			Secret secret = SecretProvider.INSTANCE.getTokenSecret(context, ISecretProvider.KEY_API_TOKEN, token);
			secret.unlock(context, token);

			result = HttpFetcher.fetch(url, etag,
				"Token token=\"" + secret.getValue() + "\"", new HttpFetcher.HttpHeader("Accept", "application/vnd.teldavo; version=1"),
				new HttpFetcher.HttpHeader("X-LOCALE", Locale.getDefault().toString()),
				new HttpFetcher.HttpHeader("X-GEO", locationProvider.getLocationString()), new HttpFetcher.HttpHeader("X-USER-ID", uid));
		}
		catch (Exception e)
		{
			// Any exception while getting the secret or fetching counts as a failed sync: the
			// URL's last_fail_time is set and -1 is returned.
			result = null;
		}

		if (result == null)
		{
			markFailed(database, url);
			return -1;
		}
		// server says unchanged
		if (result.status == FetchResponse.FetchStatus.UNCHANGED)
		{
			// An unchanged page only refreshes last_download_time and resets last_fail_time to -1,
			// and the caller gets 0.
			markDownloaded(database, url);
			return 0;
		}
		TopCategory widgetData = null;

		try
		{
			// Malformed JSON, including errors rethrown by TopCategory, marks the URL as failed
			// and returns -1 before any database write.
			widgetData = new TopCategory(new JSONObject(result.getContent()));
		}
		catch (JSONException e)
		{
			markFailed(database, url);
			e.printStackTrace();
			return -1;
		}

		String lang = Locale.getDefault().getLanguage();
		try
		{
			// If any step throws before setTransactionSuccessful, endTransaction in the finally
			// block rolls back the whole page, including its sections, items and icons.
			database.beginTransaction();
			// get main page data.
			long itemIconId = -1;
			long apiId = itemId;

			// only the main page gets the id and the icon of the downloaded page
			boolean addDetails = itemId == 0;
			// itemId 0 means the main page, so the row takes its id from the downloaded page and
			// also gets icon_id. For any other itemId the caller's id is kept, and icon_id is not
			// written to that page's row.
			if (addDetails)
			{
				// if main page pull top categories
				apiId = widgetData.itemId;
			}

			ContentValues values = new ContentValues();

			if (!TextUtils.isEmpty(widgetData.getIcon().url))
			{
				itemIconId = upsertIcon(database, widgetData.getIcon().url, widgetData.getIcon().etag);
			}

			// Only a non-empty subscription id that differs from the stored one is saved and
			// announced to observers. TopCategory defaults a missing id to "", so a missing id
			// never clears the stored value.
			if (!TextUtils.isEmpty(widgetData.appSubscriptionId) && !TextUtils.equals(widgetData.appSubscriptionId, prefs.getString("com.teldavo.current_subscription_id", null)))
			{
				prefs.edit().putString("com.teldavo.current_subscription_id", widgetData.appSubscriptionId).apply();
				context.getContentResolver().notifyChange(CalendarContentContract.SubscriptionId.getContentUri(context), null, false);
			}

			values.put("_id", apiId);
			values.put("api_id", CalendarContentContract.ContentItem.getApiId(apiId));
			values.put("description", widgetData.description);
			values.put("etag", result.getEtag());
			values.put("locale", lang);
			values.put("title", widgetData.getName());
			values.put("season", widgetData.season);
			values.put("sport", widgetData.sport);
			values.put("country", widgetData.country);
			values.put("subtitle", widgetData.subtitle);
			values.put("type", "page");
			values.put("url", url);
			if (addDetails)
			{
				values.put("icon_id", itemIconId);
			}
			values.put("category", widgetData.category);
			values.put("last_download_time", System.currentTimeMillis());
			values.put("last_fail_time", -1);

			// we want to update if there is already a row, otherwise insert
			insertOrUpdate(database, "content_items", values, "_id");

			// insert sections in to db
			for (int i = 0, count = widgetData.getSectionCount(); i < count; ++i)
			{
				FeedCategory sec = widgetData.getSection(i);
				// Sections are matched by parent and position i, so reordering on the server
				// updates the rows in place instead of adding new ones.
				long sectionId = upsertSection(database, apiId, i, sec.name, sec.description);

				WebCalItem[] list = sec.items;
				// insert items in to db
				for (int c = 0; c < list.length; c++)
				{
					// Resetting the value for each item keeps an item without an icon from
					// inheriting the previous item's icon id.
					itemIconId = -1;
					WebCalItem item = list[c];
					if (!TextUtils.isEmpty(item.getIcon().url))
					{
						itemIconId = upsertIcon(database, item.getIcon().url, StringUtils.unquote(item.getIcon().etag));
					}

					values = new ContentValues();
					// The same item under two different pages gets two separate rows, because the
					// page's API id forms the upper half of the key.
					values.put("_id", combineIds(CalendarContentContract.ContentItem.getApiId(apiId), item.itemId));
					values.put("api_id", item.itemId);
					values.put("locale", lang);
					values.put("title", item.getName());
					values.put("icon_id", itemIconId);
					values.put("season", item.season);
					values.put("sport", item.sport);
					values.put("subtitle", item.subtitle);
					values.put("country", item.country);
					values.put("description", item.description);
					values.put("category", item.category);
					values.put("type", item instanceof CalendarItem ? "calendar" : "page");
					// The UID is appended here without the "&u=" check that appendUid makes.
					values.put("url", item.getUrl() + "&u=" + uid);

					insertOrUpdate(database, "content_items", values, "_id");

					// Links the section's slot c to the item row, using the same combined id as
					// the item's _id.
					upsertSubitem(database, sectionId, c, combineIds(CalendarContentContract.ContentItem.getApiId(apiId), item.itemId));
				}
				// Removes subitems left over from an earlier, longer list. For example, if 5 items
				// were stored and 3 arrive now, positions 3 and 4 are deleted.
				deleteSubitems(database, sectionId, list.length);
			}
			// Deletes sections at positions from getSectionCount upward, trimming the page to the
			// sections just synced.
			deleteSections(database, apiId, widgetData.getSectionCount());
			database.setTransactionSuccessful();
			// The id is returned after the transaction is marked successful; the finally block
			// then commits it.
			return apiId;
		}
		finally
		{
			database.endTransaction();
		}
	}


	@Override
	public String appendUid(String url, String alias)
	{
		// The UID is added only if the URL has no "&u=" yet, while an alias is appended on every
		// call. For example, "x?a=1" with alias "home" becomes "x?a=1&u=<uid>&al=home".
		if (!url.contains("&u="))
		{
			url = url + "&u=" + uid;
		}
		if (alias != null)
		{
			url = url + "&al=" + alias;
		}
		return url;
	}


	@Override
	public List<ContentValues> getPageValues(int offset)
	{
		String lang = Locale.getDefault().getLanguage();
		// Asks the server for offset + 10 pages.
		String url = "https://api.teldavo.com/pages?top=" + (offset + 10) + "&locale={locale}&location={location}&u={uuid}";

		try
		{
			url = url.replace("{locale}", URLEncoder.encode(lang, "UTF-8"));
			url = url.replace("{location}", URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8"));
			url = url.replace("{uuid}", URLEncoder.encode(uid, "UTF-8"));
		}
		catch (UnsupportedEncodingException e1)
		{
			// UTF-8 is always supported, nothing we can do here
			e1.printStackTrace();
		}

		// fetch data

		FetchResponse result = null;
		try
		{
			RandomSecurityToken token = new RandomSecurityToken();
			Secret secret = SecretProvider.INSTANCE.getTokenSecret(context, ISecretProvider.KEY_API_TOKEN, token);
			secret.unlock(context, token);
			result = HttpFetcher.fetch(url, null, "Token token=\"" + secret.getValue() + "\"",
				new HttpFetcher.HttpHeader("Accept", "application/vnd.teldavo; version=1"),
				new HttpFetcher.HttpHeader("X-LOCALE", Locale.getDefault().toString()),
				new HttpFetcher.HttpHeader("X-GEO", locationProvider.getLocationString()), new HttpFetcher.HttpHeader("X-USER-ID", uid));
		}
		catch (Exception e)
		{
			result = null;
		}

		if (result == null)
		{
			// Returns null, not an empty list, on a failed fetch or an unchanged result. Callers
			// must handle null.
			return null;
		}

		// server says unchanged
		if (result.status == FetchResponse.FetchStatus.UNCHANGED)
		{
			return null;
		}

		TopCategory widgetData = null;

		try
		{
			widgetData = new TopCategory(new JSONObject(result.getContent()));
		}
		catch (JSONException e)
		{
			markFailed(database, url);
			e.printStackTrace();
			return null;
		}

		List<ContentValues> pageValues = new ArrayList<ContentValues>(16);

		int pos = 0;

		// pull top categories
		for (int i = 0, count = widgetData.getSectionCount(); i < count; ++i)
		{
			FeedCategory sec = widgetData.getSection(i);
			WebCalItem[] list = sec.items;

			for (int c = 0; c < list.length; c++)
			{
				ContentValues values = new ContentValues();
				long itemIconId = -1;
				WebCalItem item = list[c];
				if (!TextUtils.isEmpty(item.getIcon().url))
				{
					itemIconId = upsertIcon(database, item.getIcon().url, StringUtils.unquote(item.getIcon().etag));
				}

				// Unlike syncPage, _id here is the plain item id without the page id in the upper
				// bits.
				values.put("_id", item.itemId);
				values.put("api_id", item.itemId);
				values.put("locale", lang);
				values.put("title", item.getName());
				values.put("icon_id", itemIconId);
				values.put("season", item.season);
				values.put("sport", item.sport);
				values.put("subtitle", item.subtitle);
				values.put("country", item.country);
				values.put("description", item.description);
				values.put("category", item.category);
				values.put("url", item.getUrl() + "&u=" + uid);

				// Calendar items are skipped. Their icons have already been upserted above,
				// because the type check comes after the icon step.
				if (item instanceof CalendarItem)
				{
					continue;
				}
				values.put("type", "page");
				pageValues.add(values);

				pos++;
				// Stops once offset pages have been collected, e.g. offset 5 returns after the
				// fifth page item. With offset 0, pos is never 0 after the increment, so every
				// page item is returned.
				if (pos == offset)
				{
					return pageValues;
				}
			}
		}

		return pageValues;

	}


	@Override
	public void sendAnalytics(SystemParams params)
	{
		// only send if there are pending hits
		List hits = Analytics.getHits();
		// Every path ends in exactly one of commitHits or cancelCommit: an empty batch, an
		// exception and a non-OK response cancel, and only an OK response commits the hits that
		// were sent.
		if (hits != null && hits.size() != 0)
		{
			try
			{
				// sign the request
				RandomSecurityToken token = new RandomSecurityToken();
				Secret secret = SecretProvider.INSTANCE.getTokenSecret(context, ISecretProvider.KEY_API_TOKEN, token);
				secret.unlock(context, token);

				FetchResponse response = HttpPoster.post("https://analytics.teldavo.com/collect/", Analytics.getJsonBatch(
					hits, params, uid).toString(), "Token token=\"" + secret.getValue() + "\"", new HttpPoster.PostHeader("content-type",
					"application/json"), new HttpPoster.PostHeader("X-LOCALE", Locale.getDefault().toString()), new HttpPoster.PostHeader("X-GEO",
					locationProvider.getLocationString()), new HttpPoster.PostHeader("X-USER-ID", uid));

				if (response == null || response.status != FetchResponse.FetchStatus.OK)
				{
					// tell Analytics the posting has failed
					Analytics.cancelCommit();
				}
				else
				{
					// tell Analytics the posting has succeeded
					Analytics.commitHits(hits);
				}
			}
			catch (Exception e)
			{
				// tell Analytics the posting has failed
				Analytics.cancelCommit();
			}
		}
		else
		{
			// nothing to send, release the batch lock
			Analytics.cancelCommit();
		}
	}


	@Override
	public String getPageUrl(long itemId, String locale, String location)
	{
		// Fills the {locale}, {location}, {uuid} and {itemid} placeholders of the page URL
		// template. For example, itemId 42 replaces {itemid} with "42".
		return pageUrl.replace("{locale}", locale).replace("{location}", location).replace("{uuid}", uid).replace("{itemid}", String.valueOf(itemId));
	}


	/**
	 * 
	 * @param deviceLanguage
	 *            The devices locale, eg. "en"
	 * @param deviceLocation
	 *            The devices location
	 * @return The start page URL.
	 */
	@Override
	public String getStartPageUrl(String deviceLanguage, String deviceLocation)
	{
		// Same substitution as getPageUrl, but without {itemid}.
		return startPageUrl.replace("{locale}", deviceLanguage).replace("{location}", deviceLocation).replace("{uuid}", uid);
	}

}
