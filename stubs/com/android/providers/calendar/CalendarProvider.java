/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric does not have: a small SQLite-backed
 * provider with the tables Calendars, Events, Reminders and Attendees and the columns this app uses. Queries, updates and deletes take
 * selections with arguments; with caller_is_syncadapter and the account_name/account_type query parameters they see only the rows of
 * that account. Writes of other callers mark events dirty and deletes of theirs only mark events deleted, as on a device. applyBatch
 * runs in one transaction with back references. Register it with Robolectric.setupContentProvider(CalendarProvider.class,
 * "com.android.calendar").
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;


public class CalendarProvider extends ContentProvider
{
	private static final String[] TABLES = { "Calendars", "Events", "Reminders", "Attendees" };

	private static final String ACCOUNT_CALENDARS = "SELECT _id FROM Calendars WHERE account_name=? AND account_type=?";

	/**
	 * For each table, the selection that keeps the rows of one account.
	 */
	private static final String[] ACCOUNT_SELECTIONS = { "account_name=? AND account_type=?", "calendar_id IN (" + ACCOUNT_CALENDARS + ")",
		"event_id IN (SELECT _id FROM Events WHERE calendar_id IN (" + ACCOUNT_CALENDARS + "))",
		"event_id IN (SELECT _id FROM Events WHERE calendar_id IN (" + ACCOUNT_CALENDARS + "))" };

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	private SQLiteOpenHelper helper;


	@Override
	public boolean onCreate()
	{
		String[] paths = { "calendars", "events", "reminders", "attendees" };
		for (int i = 0; i < paths.length; ++i)
		{
			matcher.addURI(CalendarContract.AUTHORITY, paths[i], i * 2);
			matcher.addURI(CalendarContract.AUTHORITY, paths[i] + "/#", i * 2 + 1);
		}
		// A null name makes an in-memory database, so rows last only as long as the helper, unlike
		// the device's file-backed calendar database.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, _sync_id TEXT, "
					+ "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER DEFAULT 1, "
					+ "sync_events INTEGER DEFAULT 0, cal_sync1 TEXT, cal_sync2 TEXT, dirty INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, account_name TEXT, account_type TEXT, "
					+ "_sync_id TEXT, original_sync_id TEXT, sync_data1 TEXT, title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, "
					+ "dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, "
					+ "organizer TEXT, eventStatus INTEGER, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, "
					+ "hasAttendeeData INTEGER DEFAULT 0, originalAllDay INTEGER, originalInstanceTime INTEGER, dirty INTEGER DEFAULT 0, "
					+ "deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
				db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
					+ "attendeeType INTEGER, attendeeStatus INTEGER, attendeeRelationship INTEGER)");
				// a removed calendar takes its events along, a removed event its reminders and attendees
				db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN DELETE FROM Events WHERE calendar_id=old._id; END");
				db.execSQL("CREATE TRIGGER event_cleanup DELETE ON Events BEGIN DELETE FROM Reminders WHERE event_id=old._id; "
					+ "DELETE FROM Attendees WHERE event_id=old._id; END");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Where where = new Where(uri, selection, selectionArgs);
		Cursor cursor = helper.getReadableDatabase().query(where.table, projection, where.selection, where.args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Where where = new Where(uri, null, null);
		values = new ContentValues(values);
		if (where.table.equals("Calendars") && where.accountName != null && !values.containsKey("account_name"))
		{
			values.put("account_name", where.accountName);
			values.put("account_type", where.accountType);
		}
		if (where.table.equals("Events") && !where.syncAdapter)
		{
			values.put("dirty", 1);
		}
		// Values go in as given, without the event checks of Android's provider, which throws when
		// dtstart or eventTimezone is missing.
		long id = helper.getWritableDatabase().insertOrThrow(where.table, null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Where where = new Where(uri, selection, selectionArgs);
		if (where.table.equals("Events") && !where.syncAdapter)
		{
			values = new ContentValues(values);
			values.put("dirty", 1);
		}
		int count = helper.getWritableDatabase().update(where.table, values, where.selection, where.args);
		notifyChange(uri);
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Where where = new Where(uri, selection, selectionArgs);
		int count;
		if (where.table.equals("Events") && !where.syncAdapter)
		{
			// others only mark an event deleted, its sync adapter removes it
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			values.put("dirty", 1);
			count = helper.getWritableDatabase().update(where.table, values, where.selection, where.args);
		}
		else
		{
			count = helper.getWritableDatabase().delete(where.table, where.selection, where.args);
		}
		notifyChange(uri);
		return count;
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	@Override
	public String getType(Uri uri)
	{
		// Always null here, while Android's provider gives MIME types for its calendar and event
		// URIs.
		return null;
	}


	private void notifyChange(Uri uri)
	{
		// Never requests a network sync; on a device, a change by a caller other than the sync
		// adapter also asks for one.
		getContext().getContentResolver().notifyChange(uri, null, false);
	}


	/**
	 * The table, selection and arguments that a URI with its selection addresses.
	 */
	private final class Where
	{
		final String table;
		final boolean syncAdapter;
		final String accountName;
		final String accountType;
		String selection;
		String[] args;


		Where(Uri uri, String selection, String[] selectionArgs)
		{
			int match = matcher.match(uri);
			// Only the four tables and their row URIs match; URIs such as instances/when, which
			// Android's provider serves, throw here.
			if (match < 0)
			{
				throw new IllegalArgumentException("unknown uri " + uri);
			}
			table = TABLES[match / 2];
			syncAdapter = Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
			accountName = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
			accountType = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
			this.selection = selection;
			this.args = selectionArgs;
			if (match % 2 == 1)
			{
				and("_id=?", uri.getLastPathSegment());
			}
			if (syncAdapter && accountName != null && accountType != null)
			{
				and(ACCOUNT_SELECTIONS[match / 2], accountName, accountType);
			}
		}


		private void and(String condition, String... conditionArgs)
		{
			selection = selection == null ? condition : "(" + selection + ") AND " + condition;
			String[] all = new String[(args == null ? 0 : args.length) + conditionArgs.length];
			if (args != null)
			{
				System.arraycopy(args, 0, all, 0, args.length);
			}
			System.arraycopy(conditionArgs, 0, all, all.length - conditionArgs.length, conditionArgs.length);
			args = all;
		}
	}
}
