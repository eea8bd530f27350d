/*
 * Creates and upgrades the SQLite database behind the calendar content provider at schema version
 * 21. onCreate builds the current schema directly. That schema holds content items, sections, a
 * subitem table placing content items at positions inside sections, subscribed calendars with
 * their options, icons, two join views and three indexes. onUpgrade runs every block whose
 * threshold is above the stored version, in ascending order. A database at version 10 therefore
 * runs all blocks, while one at 18 runs only the version 21 block.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class CalendarContentDbHelper extends SQLiteOpenHelper
{

	public CalendarContentDbHelper(Context context)
	{
		// Raising the version number here is what makes onUpgrade run on existing databases.
		super(context, "org.dmfs.calendarcontent.db", null, 21);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE content_items(_id INTEGER PRIMARY KEY, api_id INTEGER, title TEXT NOT NULL, locale TEXT NOT NULL, atime INTEGER, "
			+ "last_download_time INTEGER, last_fail_time INTEGER, description TEXT, etag TEXT, url TEXT, type TEXT NOT NULL, " + // may be "page" or "calendar"
			"icon_id INTEGER DEFAULT -1, subtitle TEXT, season TEXT, sport TEXT, country TEXT, starred INTEGER DEFAULT 0, category TEXT "
			+ ", FOREIGN KEY(icon_id) REFERENCES icons(_id))");

		// Each position occurs at most once per parent item, so inserting a duplicate pair fails.
		db.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INTEGER NOT NULL, parent_item INTEGER NOT NULL, "
			+ "section_description TEXT, FOREIGN KEY (parent_item) REFERENCES content_items(_id), UNIQUE (parent_item, position))");

		db.execSQL("CREATE TABLE subitem(_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, wcitem_id INTEGER NOT NULL, "
			+ "position INTEGER NOT NULL, FOREIGN KEY(section_id) REFERENCES sections(_id), FOREIGN KEY(wcitem_id) REFERENCES content_items(_id))");

		// A unique index on calendar_item_id, created below, allows each content item to be
		// subscribed at most once.
		db.execSQL("CREATE TABLE subscribed_calendars ( _id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_item_id INTEGER, last_sync INTEGER, "
			+ "interval INTEGER, calendar_color INTEGER, calendar_name TEXT, alarm TEXT,calendar_enabled INTEGER,sync_enabled INTEGER);");

		// options of a subscribed calendar, stored as a flat table: id | calendar_id | option_id | option_value
		db.execSQL("CREATE TABLE subscribed_calendar_options ( _id INTEGER PRIMARY KEY AUTOINCREMENT,calendar_id INTEGER,option_id INTEGER,option_value TEXT);");

		db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");

		// Both views use select * over a left join, so rows from the left table appear even with
		// no match, and both tables' _id columns are included.
		db.execSQL("create view subscribed_calendars_view as select *  from subscribed_calendars left join content_items"
			+ " on ( content_items._id = subscribed_calendars.calendar_item_id)");
		db.execSQL("create view subitem_view as select *  from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");
		db.execSQL("CREATE UNIQUE INDEX SUBSCRIBED_CALENDARS_INDEX ON subscribed_calendars ( calendar_item_id )");
		// Each position occurs at most once per section; wcitem_id gets a separate non-unique
		// index for lookups by item.
		db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each block moves the schema from one version to the next, so the blocks must stay in
		// ascending order.
		if (oldVersion < 11)
		{
			db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		}
		if (oldVersion < 12)
		{
			db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");
			db.execSQL("alter table content_items add column icon_id integer;");
		}
		if (oldVersion < 13)
		{
			db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
		}

		if (oldVersion < 14)
		{
			db.execSQL("alter table sections add column section_description text;");
		}

		if (oldVersion < 16)
		{
			db.execSQL("alter table content_items add column category text;");
		}
		if (oldVersion < 17)
		{
			db.execSQL("alter table content_items add column subtitle text;");
			db.execSQL("alter table content_items add column season text;");
			db.execSQL("alter table content_items add column sport text;");
			db.execSQL("alter table content_items add column starred integer;");
		}
		if (oldVersion < 18)
		{
			db.execSQL("alter table content_items add column country text;");
		}
		// Each drop is wrapped separately, so a missing view or table does not stop the remaining
		// steps.
		if (oldVersion < 21)
		{
			try
			{
				db.execSQL("drop view content_item_view");
			}
			catch (SQLiteException e)
			{
				// the view may not exist, ignore
			}

			try
			{
				db.execSQL("drop table product_ids");
			}
			catch (SQLiteException e)
			{
				// the table may not exist, ignore
			}

			try
			{
				db.execSQL("drop view subscribed_calendars_view");
			}
			catch (SQLiteException e)
			{
				// the view may not exist, ignore
			}
			try
			{
				db.execSQL("drop view subitem_view");
			}
			catch (SQLiteException e)
			{
				// the view may not exist, ignore
			}

			// Both views are recreated with the same definitions as in onCreate, after the drops
			// above.
			db.execSQL("create view subscribed_calendars_view as select *  from subscribed_calendars left join content_items"
				+ " on ( content_items._id = subscribed_calendars.calendar_item_id)");
			db.execSQL("create view subitem_view as select *  from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");
		}
	}
}
