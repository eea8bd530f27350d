package org.dmfs.android.webcalreader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for the webcal reader content provider.
 */
public class WebCalDatabaseHelper extends SQLiteOpenHelper
{
	
	public WebCalDatabaseHelper(Context context)
	{
		// A null name gives an in-memory database; version 1 means onUpgrade is never called.
		super(context, null, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// create tables
		database.execSQL("CREATE TABLE webcalurls ( _id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, atime INTEGER, name TEXT, color INTEGER, refresh_rate INTEGER, error_msg TEXT);");
		
		// calendar_id holds the _id of the feed's row in webcalurls.
		database.execSQL("CREATE TABLE events ( _id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER, is_allday INTEGER, title TEXT,description TEXT,location TEXT,uid TEXT,timezone TEXT);");
		
		// create indexes on the tables
		
		// unique webcal ics url
		database.execSQL("CREATE UNIQUE INDEX WEBCALURLS_INDEX ON webcalurls ( url )");
		
		// index on calendar id
		database.execSQL("CREATE INDEX CALENDAR_ID ON events ( calendar_id )");
		
		// create triggers
		
		// on webcal delete delete all events for this feed
		database.execSQL("CREATE TRIGGER events_cleanup_trigger AFTER DELETE ON webcalurls BEGIN  DELETE FROM events WHERE calendar_id= old._id; END;");
		
		// after any insert of a row in urls cleanup
		database.execSQL("CREATE TRIGGER cache_cleanup_trigger AFTER INSERT ON webcalurls BEGIN  DELETE FROM webcalurls WHERE atime< strftime('%s','now') - 600; END;");
		
		// after any update of the access time of webcal entry cleanup
		database.execSQL("CREATE TRIGGER cache_cleanup_trigger2 AFTER UPDATE ON webcalurls BEGIN  DELETE FROM webcalurls WHERE atime< strftime('%s','now') - 600; END;");
	}

	/**
	 * Intentionally empty; the schema exists only at version 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
}
