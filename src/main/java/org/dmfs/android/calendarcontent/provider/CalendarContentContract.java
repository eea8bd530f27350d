/*
 * Defines the URIs, column names and helper calls that clients use to reach this app's calendar
 * content provider. Every URI comes from one lazily created UriProvider whose authority is the
 * application package name followed by ".calendarcontentprovider". The nested classes look up
 * their registered path there and append ids, path segments or query parameters. The helpers wrap
 * ContentResolver insert, update, delete and query calls for starring items, subscribed calendars,
 * payment status and the subscription id. A path used with getUri must be registered in
 * getUriProvider, or the lookup returns null and the helper fails.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.FileNotFoundException;

public final class CalendarContentContract
{

	protected interface ContentItemColumns
	{

		String _ID = BaseColumns._ID; // long
		String ITEM_ID = "item_id";
		String ICON_ID = "icon_id";
		String TITLE = "title";
		String DESCRIPTION = "description";
		/**
		 * TYPE is a column name, while TYPE_PAGE and TYPE_CALENDAR are the two values stored in
		 * it.
		 */
		String TYPE = "type";
		String TYPE_PAGE = "page";
		String TYPE_CALENDAR = "calendar";
		String ETAG = "etag";
		String LOCALE = "locale";
		String API_ID = "api_id";
		String URL = "url";
		String ATIME = "atime"; // last access time
		String CATEGORY = "category";
		String SUBTITLE = "subtitle";
		String STARRED = "starred";
		String SPORT = "sport";
		String COUNTRY = "country";
		String SEASON = "season";

	}

	protected interface SubscribedCalendarsColumns
	{
		String _ID = BaseColumns._ID;
		/**
		 * Unlike ContentItem.ITEM_ID, this is "calendar_item_id", the column that links a
		 * subscription row to its content item.
		 */
		String ITEM_ID = "calendar_item_id";
		/**
		 * The subscribed_calendars table created in CalendarContentDbHelper has no url column;
		 * content_items does, and subscribed_calendars_view joins both tables.
		 */
		String WEBCAL_URL = "url";
		String LAST_SYNC = "last_sync";
		String INTERVAL = "interval";
		String CALENDAR_COLOR = "calendar_color";
		String CALENDAR_NAME = "calendar_name";
		String ALARM = "alarm";
		String CALENDAR_ENABLED = "calendar_enabled";
		String SYNC_ENABLED = "sync_enabled";
	}

	protected interface SectionColumns
	{

		String _ID = BaseColumns._ID; // long
		String PARENT_ITEM = "parent_item";
		String TITLE = "title";
		String POSITION = "position";
		/**
		 * This maps to "section_description", not "description", matching the sections column
		 * added in the version 14 upgrade.
		 */
		String DESCRIPTION = "section_description";

	}


	protected interface PaymentStatusColumns
	{
		String CONTENT_URI_PATH = "payment_status";

		/**
		 * This is a query parameter name, not a column.
		 */
		String PARAM_FORCE_REFRESH = "force_refresh";

		String _ID = BaseColumns._ID;
		String PAYMENT_PROCESSOR = "payment_processor";
		String EXPIRATION_TIME = "expiration_time";

		/**
		 * These are the allowed values of the PAYMENT_PROCESSOR column.
		 */
		String PAYMENT_PROCESSOR_FREE_TRIAL = "FreeTrial";
		String PAYMENT_PROCESSOR_GOOGLE = "Google";
		String PAYMENT_PROCESSOR_NONE = "None";

		public final String[] DEFAULT_PROJECTION = new String[] { _ID, PAYMENT_PROCESSOR, EXPIRATION_TIME };
	}

	protected interface SubscriptionIdColumns
	{
		String CONTENT_URI_PATH = "subscription_id";
		String _ID = BaseColumns._ID;
		String SUBSCRIPTION_ID = "subscription_id";

		/**
		 * The column order matters: getSubscriptionId reads index 1, which is SUBSCRIPTION_ID.
		 */
		public final String[] DEFAULT_PROJECTION = new String[] { _ID, SUBSCRIPTION_ID };
	}

	public final static class ContentItem implements ContentItemColumns
	{

		/**
		 * Each of these paths is registered in getUriProvider; a new path must be added there as
		 * well.
		 */
		static final String CONTENT_URI_PATH = "contentitem";
		static final String SECTIONS_URI_PATH = "contentitem/sections";
		static final String STARRED_ITEMS_URI_PATH = "contentitem/starred";
		static final String MOST_POPULAR_URI_PATH = "contentitem/most_popular";

		/** Query parameter for location id */
		public static final String QUERY_PARAM_LOCATION = "location";

		/** Query parameter for language */
		public static final String QUERY_PARAM_LANGUAGE = "language";

		static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		/**
		 * Returns the URI of a content item. {@link ContentUris#parseId(Uri)} can be used to obtain the ID from the URI.
		 * 
		 * @param context
		 * @param itemId
		 * @return
		 */
		public static Uri getItemContentUri(Context context, long itemId)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), itemId);
		}

		public static Uri getMostPopularContentUri(Context context, int categoryId)
		{
			// Example: categoryId 3 gives .../contentitem/most_popular/3.
			return getUriProvider(context).getUri(MOST_POPULAR_URI_PATH).buildUpon().appendPath(String.valueOf(categoryId)).build();
		}

		public static Uri getStarredItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(STARRED_ITEMS_URI_PATH);
		}

		public static int setStarred(Context context, long id, boolean starred)
		{
			final ContentValues values = new ContentValues(1);
			values.put(STARRED, starred ? 1 : 0);
			// Stores 1 or 0 and returns the row count the provider reports as updated.
			return context.getContentResolver().update(getItemContentUri(context, id), values, null, null);
		}


		static Uri getSectionContentUri(Context context)
		{
			return getUriProvider(context).getUri(SECTIONS_URI_PATH);
		}


		/**
		 * Returns the URI of a section in a content item.
		 * 
		 * @param context
		 * @param sectionId
		 * @return
		 */
		public static Uri getSectionContentUri(Context context, long sectionId)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(SECTIONS_URI_PATH), sectionId);
		}


		public static Uri getSectionContentUri(Context context, long itemId, String type)
		{
			// Example: itemId 7 and type "x" give .../contentitem/sections/7?location=x. The
			// literal key equals QUERY_PARAM_LOCATION.
			return getUriProvider(context).getUri(SECTIONS_URI_PATH).buildUpon().appendEncodedPath(Long.toString(itemId)).appendQueryParameter("location", type)
				.build();
		}


		/**
		 * Returns the api id from the provider id.
		 * 
		 * @param providerId
		 * @return The API id.
		 */
		public static long getApiId(long providerId)
		{
			// A provider id packs two 32-bit ids. The low half is the API id, so
			// 0x0000000500000009 gives 9.
			return 0xffffffffL & providerId;
		}


		/**
		 * Returns the parent api id from the provider id.
		 * 
		 * @param providerId
		 * @return The parent API id.
		 */
		public static long getParentApiId(long providerId)
		{
			// The upper half is the parent API id, so 0x0000000500000009 gives 5. The mask removes
			// sign extension: -1 >> 32 is still -1, and masking yields 0xffffffff.
			return 0xffffffffL & (providerId >> 32);
		}

	}

	public static class Section implements SectionColumns
	{

		static final String CONTENT_URI_PATH = "section";
		static final String ITEMS_URI_PATH = "section/items";

		static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}

		/**
		 * Returns the URI of a section. {@link ContentUris#parseId(Uri)} can be used to obtain the ID from the URI.
		 * 
		 * @param context
		 * @param sectionId
		 * @return
		 */
		public static Uri getItemContentUri(Context context, long sectionId)
		{
			// The id is appended to "section/items", not "section". For example, sectionId 4 gives
			// .../section/items/4.
			return ContentUris.withAppendedId(getUriProvider(context).getUri(ITEMS_URI_PATH), sectionId);
		}


		static Uri getItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(ITEMS_URI_PATH);
		}
	}

	public static class Icon
	{
		public static final String BLOCKING = "blocking";
		public static final String CONTENT_URI_PATH = "icon";


		public static AssetFileDescriptor getIcon(Context context, long iconId, boolean blocking) throws FileNotFoundException
		{
			// Opens read-only at .../icon/<iconId>?blocking=true|false. A FileNotFoundException
			// from the resolver reaches the caller.
			return context
				.getContentResolver()
				.openAssetFileDescriptor(
					getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon().appendPath(Long.toString(iconId)).appendQueryParameter(BLOCKING, blocking ? "true" : "false").build(), "r");
		}
	}

	public static class SubscribedCalendars implements SubscribedCalendarsColumns
	{
		public static final String CONTENT_URI_PATH = "subscribed_calendars";

		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}

		/**
		 * New subscriptions start with both calendar and sync enabled (1). The result is the URI
		 * returned by the provider's insert.
		 */
		public static final Uri addCalendar(Context ctx, long itemId, String name, int color)
		{
			ContentValues v = new ContentValues(4);
			v.put(SubscribedCalendars.ITEM_ID, itemId);
			v.put(SubscribedCalendars.CALENDAR_NAME, name);
			v.put(SubscribedCalendars.CALENDAR_COLOR, color);
			v.put(SubscribedCalendars.CALENDAR_ENABLED, Integer.valueOf(1));
			v.put(SubscribedCalendars.SYNC_ENABLED, Integer.valueOf(1));
			return ctx.getContentResolver().insert(getUriProvider(ctx).getUri(CONTENT_URI_PATH), v);
		}

		public static final boolean delCalendar(Context ctx, Uri calendar_id_uri)
		{
			// True when the provider reports at least one deleted row; zero rows gives false.
			return (ctx.getContentResolver().delete(calendar_id_uri, null, null) > 0) ? true : false;
		}

		public static final boolean updateCalendar(Context ctx, Uri calendar_id_uri, ContentValues values)
		{
			return (ctx.getContentResolver().update(calendar_id_uri, values, null, null) > 0) ? true : false;
		}

		/**
		 * Only CALENDAR_ENABLED is cleared; SYNC_ENABLED keeps its value.
		 */
		public static final boolean disableCalendar(Context ctx, Uri calendar_id)
		{
			ContentValues values = new ContentValues(1);
			values.put(CALENDAR_ENABLED, 0);
			return updateCalendar(ctx, calendar_id, values);
		}

		public static final Cursor getCalendarsForContentItemId(Context ctx, long itemId)
		{
			// The selection is built by concatenating the numeric id, so no selection arguments
			// are passed. For example, 12 gives "calendar_item_id=12".
			String selection = ITEM_ID + "=" + itemId;
			return ctx.getContentResolver().query(getUriProvider(ctx).getUri(CONTENT_URI_PATH), null, selection, null, null);
		}

		public static final String getCalendarUrl(Context ctx, Uri calendar_id)
		{
			Cursor row = ctx.getContentResolver().query(calendar_id, null, null, null, null);
			try
			{
				// A URL is returned only when exactly one row matches; zero or several rows give
				// null.
				if (row != null && row.getCount() == 1)
				{
					row.moveToFirst();
					return row.getString(row.getColumnIndex(SubscribedCalendarsColumns.WEBCAL_URL));
				}
			}
			finally
			{
				// The cursor is closed on every path, including the early return.
				if (row != null)
				{
					row.close();
				}
			}
			return null;// not found
		}

		public static Uri getItemContentUri(Context context, long calendarId)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), calendarId);
		}
	}


	public static class PaymentStatus implements PaymentStatusColumns
	{
		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		/**
		 * Sets the processor to PAYMENT_PROCESSOR_GOOGLE on the payment status URI with no
		 * selection.
		 */
		public static void checkGoogle(Context context)
		{
			ContentValues values = new ContentValues(1);
			values.put(PAYMENT_PROCESSOR, PAYMENT_PROCESSOR_GOOGLE);
			context.getContentResolver().update(getContentUri(context), values, null, null);
		}


		public static void enableFreeTrial(Context context)
		{
			ContentValues values = new ContentValues(1);
			values.put(PAYMENT_PROCESSOR, PAYMENT_PROCESSOR_FREE_TRIAL);
			context.getContentResolver().update(getContentUri(context), values, null, null);
		}

	}

	public static class SubscriptionId implements SubscriptionIdColumns
	{


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		public static Cursor getSubsctiptionIdCursor(Context context)
		{
			return context.getContentResolver().query(getContentUri(context), DEFAULT_PROJECTION, null, null, null);
		}


		public static String getSubscriptionId(Context context)
		{
			Cursor c = getSubsctiptionIdCursor(context);
			try
			{
				// Only the first row is read; a null or empty cursor gives null.
				if (c != null && c.moveToFirst())
				{
					return c.getString(1);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
			return null;
		}
	}


	/**
	 * Built once by getUriProvider and reused for all later calls in the process.
	 */
	private static UriProvider sUriFactory;


	/**
	 * Upon the first call to this method it will create a new UriProvider instance with all paths and store it in {@link #sUriFactory}.
	 * 
	 * @param context
	 *            A {@link Context} instance. It will be used to get the application package name.
	 * @return An {@link UriProvider} instance containing all available paths.
	 */
	static synchronized UriProvider getUriProvider(Context context)
	{

		// The method is synchronized, so concurrent first calls create only one instance.
		if (sUriFactory == null)
		{
			// For a package p, the authority is "p.calendarcontentprovider".
			final String authority = context.getApplicationInfo().packageName + ".calendarcontentprovider";
			sUriFactory = new UriProvider(authority);
			sUriFactory.addPath(ContentItem.SECTIONS_URI_PATH);
			sUriFactory.addPath(ContentItem.CONTENT_URI_PATH);
			sUriFactory.addPath(ContentItem.STARRED_ITEMS_URI_PATH);
			sUriFactory.addPath(ContentItem.MOST_POPULAR_URI_PATH);
			sUriFactory.addPath(Section.CONTENT_URI_PATH);
			sUriFactory.addPath(Section.ITEMS_URI_PATH);
			sUriFactory.addPath(SubscribedCalendars.CONTENT_URI_PATH);
			sUriFactory.addPath(Icon.CONTENT_URI_PATH);
			sUriFactory.addPath(PaymentStatus.CONTENT_URI_PATH);
			sUriFactory.addPath(SubscriptionId.CONTENT_URI_PATH);
		}
		return sUriFactory;
	}
}
