/*
 * Creates the SQLite schema for subscribed calendar feeds, with at most one row per feed uri
 * enforced by a unique index, and upgrades older databases by adding the columns introduced since.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to access the data base for WebCal sources
 */
class WebCalDatabaseHelper extends SQLiteOpenHelper
{

	WebCalDatabaseHelper(Context context)
	{
		super(context, "WebCalDatabase.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE webcals ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "account_name TEXT,"
			+ "account_type TEXT,"
			+ "uri TEXT,"
			+ "data_file TEXT,"
			+ "display_name TEXT,"
			+ "data_file_etag TEXT,"
			+ "last_download INTEGER,"
			+ "last_head INTEGER,"
			+ "expiry_time INTEGER,"
			+ "refresh_rate INTEGER,"
			+ "managed INTEGER,"
			+ "isDiff INTEGER);");

		// A unique index makes inserting a second row with the same uri fail.
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON webcals ( uri )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The checks are cumulative: a version-1 database runs both alters in order and ends with
		// the columns onCreate creates.
		if (oldVersion < 2)
		{
			db.execSQL("alter table webcals add column managed INTEGER;");
		}

		if (oldVersion < 3)
		{
			db.execSQL("alter table webcals add column isDiff INTEGER;");
		}
	}
}
