/*
 * Creates the SQLite storage for webcal subscriptions at schema version 1: one
 * subscribed_calendars table and a unique index on its url column, with no upgrade steps yet.
 */
package org.dmfs.android.webcalsdk.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for SQLite storage.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{

    public DatabaseHelper(Context context)
    {
        super(context, "org.dmfs.webcal-sdk.db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE subscribed_calendars ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " url TEXT, last_sync INTEGER, interval INTEGER, calendar_color INTEGER, calendar_name TEXT, auth_token TEXT, auth_token_type TEXT, calendar_enabled INTEGER,"
                + "sync_enabled INTEGER);");
        // The unique index makes a second insert of the same url conflict, which
        // WebCalProvider.insert depends on to turn a repeated subscription into an update.
        db.execSQL("CREATE UNIQUE INDEX WEBCAL_FEEDS_INDEX ON subscribed_calendars ( url )");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Empty for now
    }

}
