package org.dmfs.android.calendarcontent.servicehelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teldavo.analytics.model.SystemParams;

import app.util.PlayLocationTracker;

import encoding.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;

/**
 * Concrete helpers are chosen at runtime by the class name in a string resource (see create()).
 */
public abstract class AbstractServiceHelper
{

	/**
	 * Factory method that returns a new service helper.
	 * 
	 * @param context
	 *            The context to get assets and secrets from.
	 * @param db
	 *            The database to store data to.
	 * @param locationProvider
	 *            A {@link PlayLocationTracker} to access the device's location.
	 * @return A new {@link AbstractServiceHelper}.
	 */
	public static AbstractServiceHelper create(Context context, SQLiteDatabase db, PlayLocationTracker locationProvider)
	{
		// The named class must extend AbstractServiceHelper and have a public (Context,
		// SQLiteDatabase, PlayLocationTracker) constructor. A missing resource or any reflection
		// failure ends in a RuntimeException.
		Resources res = context.getResources();
		// this is the ID of the string that contains the name of the class of the service helper
		int resId = res.getIdentifier("org_dmfs_android_calendarcontent_service_helper", "string", context.getPackageName());
		if (resId == 0)
		{
			throw new RuntimeException("could not instanitate service helper, forgot to set org_dmfs_android_calendarcontent_service_helper?");
		}
		String helperClass = res.getString(resId);
		try
		{
			// get the service helper class and create it
			return (AbstractServiceHelper) Class.forName(helperClass)
				.getConstructor(new Class[] { Context.class, SQLiteDatabase.class, PlayLocationTracker.class })
				.newInstance(new Object[] { context, db, locationProvider });
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("could not instantiate service helper " + helperClass, e);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("could not instantiate service helper " + helperClass, e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("could not instantiate service helper " + helperClass, e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("could not instantiate service helper " + helperClass, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException("could not instantiate service helper " + helperClass, e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("could not instantiate service helper " + helperClass, e);
		}
	}


	/**
	 * Syncs a feed page with the given id, URL and ETag.
	 * 
	 * @param itemId
	 *            The id of the page, or 0 to use the id delivered with the page.
	 * @param url
	 *            The URL of the page.
	 * @param etag
	 *            The last known ETag of the page.
	 * @return The page id, or 0 if the etag was still current, or -1 if the sync failed.
	 */
	public abstract long syncPage(long itemId, String url, String etag);


	/**
	 * Inserts or updates the subitem with the given parameters. Updating is only aborted, if no change at all has been detected.
	 * 
	 * @return The subitem id
	 */
	protected long upsertSubitem(SQLiteDatabase db, long sectionId, int position, long wcItemId)
	{
		// Subitems are looked up by (section_id, position); if several rows match, only the first
		// is used.
		Cursor cursor = db.query("subitem", new String[] { "_id", "wcitem_id" }, "section_id=? AND position=?",
			new String[] { Long.toString(sectionId), Integer.toString(position) }, null, null, null);

		try
		{
			// if there is a row and it did not change, do nothing
			if (cursor.moveToFirst() && wcItemId == cursor.getLong(1))
			{
				return cursor.getLong(0);
			}

			ContentValues values = new ContentValues(4);
			values.put("wcitem_id", wcItemId);
			long subitemId;
			// moveToFirst() above always runs first, so when rows exist the cursor is already on
			// the first one.
			if (cursor.getCount() > 0)
			{
				// there is a row, update it
				subitemId = cursor.getLong(0);
				db.update("subitem", values, "_id=" + subitemId, null);
			}
			else
			{
				// insert a new row
				values.put("position", position);
				values.put("section_id", sectionId);
				// db.insert returns -1 on failure, and that value is returned as the id.
				subitemId = db.insert("subitem", null, values);
			}
			return subitemId;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Inserts or updates the section with the given parameters. Updating is only aborted, if no change at all has been detected.
	 * 
	 * @return the section id
	 */
	protected long upsertSection(SQLiteDatabase db, long itemId, int position, String name, String description)
	{
		// Sections are looked up by (parent_item, position); TextUtils.equals below treats two
		// nulls as equal.
		Cursor cursor = db.query("sections", new String[] { "_id", "title", "section_description" }, "parent_item=? AND position=?",
			new String[] { Long.toString(itemId), Integer.toString(position) }, null, null, null);

		try
		{
			// if there is a row and it did not change, do nothing
			if (cursor.moveToFirst() && TextUtils.equals(name, cursor.getString(1)) && TextUtils.equals(description, cursor.getString(2)))
			{
				return cursor.getLong(0);
			}

			ContentValues values = new ContentValues(4);
			values.put("title", name);
			values.put("section_description", description);
			long sectionId;
			// The cursor is already on the first row here, because moveToFirst() ran in the check
			// above.
			if (cursor.getCount() > 0)
			{
				// there is a row, update it
				sectionId = cursor.getLong(0);
				db.update("sections", values, "_id=" + sectionId, null);
			}
			else
			{
				// insert a new row
				values.put("position", position);
				values.put("parent_item", itemId);
				sectionId = db.insert("sections", null, values);
			}
			return sectionId;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Inserts or updates the icon with the given parameters. Updating is only aborted, if no etag has been provided or no change at all has been detected.
	 * 
	 * @return The icon id.
	 */
	protected long upsertIcon(SQLiteDatabase db, String url, String etag)
	{
		// A null or empty URL never touches the database and returns -1.
		if (TextUtils.isEmpty(url))
		{
			return -1;
		}

		Cursor cursor = db.query("icons", new String[] { "_id", "etag" }, "url=?", new String[] { url }, null, null, null);

		try
		{
			// A null or empty etag keeps any existing row as it is and returns its id.
			if (cursor.moveToFirst() && (TextUtils.equals(etag, cursor.getString(1)) || TextUtils.isEmpty(etag)))
			{
				return cursor.getLong(0);
			}

			ContentValues values = new ContentValues(4);
			values.put("etag", "");
			long iconId;
			if (cursor.getCount() > 0)
			{
				iconId = cursor.getLong(0);
				db.update("icons", values, "_id=" + iconId, null);
			}
			else
			{
				values.put("url", url);
				iconId = db.insert("icons", null, values);
			}
			return iconId;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Generates a user id.
	 */
	public String generateUid()
	{
		// Each call hashes a random UUID, so it returns a different value every time.
		return StringUtils.hexJoin("", StringUtils.digestText("SHA1", UUID.randomUUID().toString()));
	}


	/**
	 * Appends the users UID and optionally an alias to the given URL.<br>
	 * If the URL already contains a user id it is not appended.
	 * 
	 * @param url
	 *            The URL to which the UID is appended.
	 * @param alias
	 *            An optional alias that is appended to the URL, may be <code>null</code>.
	 */
	public abstract String appendUid(String url, String alias);


	/**
	 * Syncs the main page to get a list of pages.
	 * 
	 * @return a list of ContentValues that contain data of the main pages.
	 */
	public abstract List<ContentValues> getPageValues(int offset);


	/**
	 * Delete all sections whose position is >= position.
	 */
	protected void deleteSections(SQLiteDatabase db, long parentId, int position)
	{
		// Removes sections left over when a page shrinks; for example, position 3 deletes
		// positions 3, 4 and up.
		db.delete("sections", "parent_item=" + parentId + " AND position>=" + position, null);
	}


	protected void markFailed(SQLiteDatabase db, String url)
	{
		ContentValues values = new ContentValues();
		// Only the fail time is set; last_download_time is left as it was. An unknown URL updates
		// no row.
		values.put("last_fail_time", System.currentTimeMillis());
		db.update("content_items", values, "url=?", new String[] { url });
	}


	protected void insertOrUpdate(SQLiteDatabase db, String table, ContentValues values, String... uniqueFields)
	{

		// Insert first. CONFLICT_IGNORE makes a constraint clash return -1, and only then is the
		// row matching uniqueFields updated.
		if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1)
		{
			String[] uniqueValues = new String[uniqueFields.length];
			StringBuilder where = new StringBuilder(512);
			int pos = 0;
			for (String uniqueField : uniqueFields)
			{
				// Every unique field must be present in values, or toString() throws a
				// NullPointerException. For "_id" the clause is "_id=?".
				uniqueValues[pos] = values.get(uniqueField).toString();
				if (pos > 0)
				{
					where.append(" AND ");
				}
				where.append(uniqueField);
				where.append("=?");
				++pos;
			}
			db.update(table, values, where.toString(), uniqueValues);
		}
	}


	/**
	 * Upload analytics hits to the servers.
	 */
	public abstract void sendAnalytics(SystemParams params);


	public abstract String getPageUrl(long itemId, String locale, String deviceLocation);


	/**
	 * Return the URL of the start page.
	 * 
	 * @param locale
	 *            The devices locale
	 * @param deviceLocation
	 *            the devices location
	 * 
	 * @return The start page URL.
	 */
	public abstract String getStartPageUrl(String locale, String deviceLocation);


	protected void deleteSubitems(SQLiteDatabase db, long sectionId, int position)
	{
		// Removes subitems at or after position; 0 deletes every subitem of the section.
		db.delete("subitem", "section_id=" + sectionId + " AND position>=" + position, null);
	}


	protected void markDownloaded(SQLiteDatabase db, String url)
	{
		ContentValues values = new ContentValues();
		values.put("last_download_time", System.currentTimeMillis());
		// -1 is the same "no failure" value that syncPage writes after a successful sync.
		values.put("last_fail_time", -1);
		db.update("content_items", values, "url=?", new String[] { url });
	}

}
