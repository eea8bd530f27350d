/*
 * Serves the subscribed_calendars table through a content provider and mirrors each change into a
 * calendar store under one account via CalendarDatabase. onCreate opens the database, registers
 * two URI patterns (1 for the collection, 2 for a single row by numeric id) and resolves the
 * account; all other methods depend on that state. Insert, single-row update and single-row delete
 * write the table first and then call refreshCalendar for that id, which adds, changes or removes
 * the matching store calendar and schedules a periodic sync. rebuildCalendars does the same for
 * every enabled row at once, run from onCreate when WebCalAccountHelper.getOrCreateAccount returns
 * null.
 */
package org.dmfs.android.webcalsdk.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import contract.CalendarSyncContract;
import account.WebCalAccountHelper;
import calendar.sync.CalendarDatabase;
import sync.SyncScheduler;
import util.log.Logger;

import org.dmfs.android.webcalsdk.provider.WebCalContract.WebCalColumns;
import org.dmfs.android.webcalsdk.provider.WebCalContract.WebCals;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider that manages synchronized webcals.
 *
 */
public final class WebCalProvider extends ContentProvider
{

    /**
     * Boxed so that equals against the autoboxed int from getInt yields the sync flag as a
     * boolean; only a stored value of exactly 1 counts as enabled, so 2 gives false.
     */
    private final static Integer ENABLED_FLAG = 1;

    /**
     * Taken from WebCalContract in onCreate; its authority is used to register both matcher
     * patterns.
     */
    private UriProvider uriProvider;

    private DatabaseHelper dbHelper;

    /**
     * Maps the collection URI to 1 and the collection URI plus a numeric id to 2; every switch in
     * this class relies on these codes.
     */
    private UriMatcher uriMatcher;

    /**
     * Account whose calendars are kept in step with the table; it must be set before
     * rebuildCalendars or refreshCalendar runs.
     */
    private Account account;

    /**
     * Opened once in onCreate and used by every operation for the provider's lifetime.
     */
    private SQLiteDatabase database;


    /**
     * Rebuilds all webcal entries in the CalendarStore.
     */
    private void rebuildCalendars()
    {
        Context context = this.getContext();
        // The query already keeps only rows with calendar_enabled>0, and the loop checks the flag
        // again.
        Cursor subscriptions = database.query("subscribed_calendars", null, "calendar_enabled>0", null, null, null, null);
        // Changes made through this CalendarDatabase instance reach the store only when commit is
        // called.
        CalendarDatabase calendar = new CalendarDatabase(context, account.name, account.type);
        // Holds the item URIs of enabled subscriptions; a store calendar's url equal to such a URI
        // is what links it to its subscription row.
        List<String> activeCalendars = new ArrayList<String>(32);

        boolean calendarsChanged = false;

        try
        {
            int subscriptionIdPos = subscriptions.getColumnIndex(WebCalColumns._ID);
            int enabledPos = subscriptions.getColumnIndex(WebCalColumns.CALENDAR_ENABLED);
            int colorPos = subscriptions.getColumnIndex(WebCalColumns.CALENDAR_COLOR);
            int namePos = subscriptions.getColumnIndex(WebCalColumns.CALENDAR_NAME);

            while (subscriptions.moveToNext())
            {
                if (subscriptions.getInt(enabledPos) > 0)
                {
                    // this subscription is enabled
                    Uri webcalUri = WebCals.getItemContentUri(this.getContext(), subscriptions.getLong(subscriptionIdPos));

                    // Only missing calendars are created; an existing one keeps its name and color
                    // here even if the row differs.
                    if (calendar.findCalendar(webcalUri.toString()) == null)
                    {
                        calendar.addCalendar(subscriptions.getString(namePos), webcalUri.toString(),
                                subscriptions.getInt(colorPos), true, true, null);
                        calendarsChanged = true;
                    }
                    // Added even when the calendar already existed, so the removal pass below
                    // keeps it.
                    activeCalendars.add(webcalUri.toString());
                }
            }
        }
        finally
        {
            subscriptions.close();
        }

        // Any store calendar whose url is not the item URI of an enabled row is removed, e.g. one
        // left from a deleted or disabled row; matched urls are dropped from the list, leaving
        // only newly added ones.
        for (CalendarDatabase.CalendarRecord record : calendar.getCalendars())
        {
            if (!activeCalendars.contains(record.url))
            {
                calendar.removeCalendar(record.id);
                calendarsChanged = true;
            }
            else
            {
                // this calendar is still subscribed
                activeCalendars.remove(record.url);
            }
        }

        // now activeCalendars contains all new calendars

        if (calendarsChanged)
        {
            Logger.info("WebCalSDKProvider", "recreating removed calendars");
            // Commit runs only when something was added or removed.
            calendar.commit();
        }

        /*
         * we probably have some new calendars, schedule a sync
         */
        SyncScheduler.schedulePeriodicSync(account, 60 * 60 * 2 * 1000, new Bundle());
    }


    /**
     * Refresh the calendar with the given ID.
     *
     * @param calendarId
     *         The ID of the calendar to refresh.
     */
    private void refreshCalendar(long calendarId)
    {
        Context context = this.getContext();
        // The id is a long concatenated into the selection, so the query returns zero or one row.
        Cursor subscriptions = database.query("subscribed_calendars", null, "_id=" + calendarId, null, null, null, null);
        CalendarDatabase calendar = new CalendarDatabase(context, account.name, account.type);

        boolean calendarsChanged = false;

        try
        {
            int enabledPos = subscriptions.getColumnIndex(WebCalColumns.CALENDAR_ENABLED);
            int syncEnabledPos = subscriptions.getColumnIndex(WebCalColumns.SYNC_ENABLED);
            int colorPos = subscriptions.getColumnIndex(WebCalColumns.CALENDAR_COLOR);
            int namePos = subscriptions.getColumnIndex(WebCalColumns.CALENDAR_NAME);

            Uri webcalUri = WebCals.getItemContentUri(context, calendarId);
            // The store record is looked up before reading the cursor because all three branches
            // below need to know whether it exists.
            CalendarDatabase.CalendarRecord record = calendar.findCalendar(webcalUri.toString());

            // Enabled row: create or update the store calendar; disabled row: remove it; no row
            // (for example right after a delete): remove it.
            if (subscriptions.moveToFirst())
            {
                if (subscriptions.getInt(enabledPos) > 0)
                {
                    // this subscription is enabled
                    if (record == null)
                    {
                        // it didn't exist before, create it
                        calendar.addCalendar(subscriptions.getString(namePos), webcalUri.toString(), subscriptions.getInt(colorPos), ENABLED_FLAG.equals(subscriptions.getInt(syncEnabledPos)), true, null);
                        // A new calendar takes name, color and sync flag from the row, with sync
                        // true only for a stored 1.
                        calendarsChanged = true;
                    }
                    else
                    {
                        // it is probably the name or color that changed
                        if (!TextUtils.equals(record.displayName, subscriptions.getString(namePos)))
                        {
                            // Each property is compared on its own so unchanged fields do not mark
                            // the store as changed and force a commit.
                            calendar.setDisplayName(record.id, subscriptions.getString(namePos));
                            calendarsChanged = true;
                        }
                        if (record.color != subscriptions.getInt(colorPos))
                        {
                            calendar.setColor(record.id, subscriptions.getInt(colorPos));
                            calendarsChanged = true;
                        }

                        // Example: the row holds sync_enabled 0, which gives false, while the
                        // record says true, so the store is updated to false.
                        if (record.syncEnabled != ENABLED_FLAG.equals(subscriptions.getInt(syncEnabledPos)))
                        {
                            calendar.updateSyncEnabled(record.id, ENABLED_FLAG.equals(subscriptions.getInt(syncEnabledPos)));
                            calendarsChanged = true;
                        }
                    }
                }
                else
                {
                    // The row is kept but its calendar is removed; re-enabling the row later
                    // reaches the record == null branch and re-creates it.
                    if (record != null)
                    {
                        // delete this calendar
                        calendar.removeCalendar(record.id);
                        calendarsChanged = true;
                    }
                }
            }
            else
            {
                // No matching row, e.g. after delete, so any leftover store calendar is removed.
                if (record != null)
                {
                    // delete this calendar
                    calendar.removeCalendar(record.id);
                    calendarsChanged = true;
                }
            }
        }
        finally
        {
            subscriptions.close();
        }

        // Nothing is written to the store unless one of the branches changed something.
        if (calendarsChanged)
        {
            Logger.info("WebCalSDKProvider", "recreating removed calendars");
            calendar.commit();
        }

        /*
         * we probably have some new calendars, schedule a sync
         */
        Logger.info("WebCalSDKProvider", "scheduling sync");
        // 60 * 60 * 2 * 1000 is 7,200,000 ms, a two-hour period; it is scheduled on every call,
        // whether or not anything changed.
        SyncScheduler.schedulePeriodicSync(account, 60 * 60 * 2 * 1000, new Bundle());
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {

        // Only single-row URIs can be deleted; the collection URI falls to the default branch and
        // throws.
        switch (uriMatcher.match(uri))
        {
            case 2:
                long calendarId = Long.parseLong(uri.getLastPathSegment());
                if (selection != null)
                {
                    // The caller's selection is parenthesised so its operators bind before the id
                    // test, e.g. a=1 or b=2 on id 5 becomes (a=1 or b=2) and _id=5.
                    selection = "(" + selection + ") and _id=" + calendarId;
                }
                else
                {
                    selection = "_id=" + calendarId;
                }
                // we'll do a refresh of the calendar after deleting it
                int total = database.delete("subscribed_calendars", selection, selectionArgs);
                // refreshCalendar runs after the row is gone, so it finds no row and removes the
                // matching store calendar.
                if (total > 0)
                {
                    // refresh the calendar
                    refreshCalendar(calendarId);
                }
                // Observers are notified of the item URI without requesting a network sync.
                if (total > 0)
                {
                    // notify
                    getContext().getContentResolver().notifyChange(uri, null, false);
                }
                return total;
            default:
                throw new UnsupportedOperationException("delete not allowed for this uri");
        }
    }


    @Override
    public String getType(Uri uri)
    {
        // The collection URI maps to a dir type and an item URI to an item type; anything else
        // throws.
        switch (uriMatcher.match(uri))
        {
            case 1:
                // list of embeddables
                return "vnd.android.cursor.dir/vnd.org.dmfs.webcalsdk.item";

            case 2:
                // individual embeddable
                return "vnd.android.cursor.item/vnd.org.dmfs.webcalsdk.item";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Only the collection URI accepts inserts.
        switch (uriMatcher.match(uri))
        {
            case 1:
                // insert embeddable entity

                String name = values.getAsString(WebCalColumns.CALENDAR_NAME);
                // Name and color are read now because the conflict path replaces values and needs
                // the caller's originals.
                Integer color = values.getAsInteger(WebCalColumns.CALENDAR_COLOR);
                long rowId;
                // With CONFLICT_IGNORE a duplicate url hits the unique index and
                // insertWithOnConflict returns -1 instead of throwing, which falls through to the
                // update path.
                if ((rowId = database
                        .insertWithOnConflict("subscribed_calendars", null, values, SQLiteDatabase.CONFLICT_IGNORE)) >= 0)
                {
                    // The new row id is appended to the collection URI, e.g. id 7 gives
                    // .../webcal/7.
                    Uri insertedUri = uri.buildUpon().appendEncodedPath(Long.toString(rowId)).build();
                    if (insertedUri != null)
                    {
                        // refresh calendar.
                        refreshCalendar(rowId);
                        // Insert notifies the collection URI, unlike update and delete, which
                        // notify the item URI.
                        getContext().getContentResolver().notifyChange(uri, null);
                        return insertedUri;
                    }
                    return null;
                }
                // try update
                String url = values.getAsString(WebCalColumns.WEBCAL_URL);
                // Without a url the conflicting row cannot be found, so the insert yields null.
                if (url == null)
                {
                    return null;
                }

                // conflict, update the existing entry instead
                Cursor cursor = database.query("subscribed_calendars", new String[] { WebCalColumns._ID,
                        WebCalColumns.CALENDAR_NAME, WebCalColumns.CALENDAR_COLOR }, WebCalColumns.WEBCAL_URL + "=?",
                        new String[] { url }, null, null, null);
                try
                {
                    if (cursor.moveToFirst())
                    {
                        // found conflicting entry

                        rowId = cursor.getLong(0);
                        // update values
                        values = new ContentValues(4);
                        // Values the caller left out keep their stored value; e.g. re-adding a
                        // known url with only a new color keeps the old name, and both enabled
                        // flags are forced back to 1.
                        values.put(WebCalColumns.CALENDAR_NAME, name == null ? cursor.getString(1) : name);
                        values.put(WebCalColumns.CALENDAR_COLOR, color == null ? cursor.getInt(2) : color);
                        values.put(WebCalColumns.CALENDAR_ENABLED, 1);
                        values.put(WebCalColumns.SYNC_ENABLED, 1);
                        // The update targets the found row by id and reports success only if a row
                        // changed.
                        if (database.update("subscribed_calendars", values, "_id=" + rowId, null) > 0)
                        {
                            // update successful
                            Uri insertedUri = uri.buildUpon().appendEncodedPath(Long.toString(rowId)).build();
                            if (insertedUri != null)
                            {
                                // refresh calendar.
                                refreshCalendar(rowId);
                                getContext().getContentResolver().notifyChange(uri, null);
                                return insertedUri;
                            }
                            else
                            {
                                return null;
                            }
                        }
                        return null;
                    }
                    return null;
                }
                finally
                {
                    // The finally block closes the cursor on every return path of the conflict
                    // branch.
                    cursor.close();
                }
            default:
                throw new UnsupportedOperationException("insert not allowed for this uri");
        }
    }


    @Override
    public boolean onCreate()
    {
        Context context = this.getContext();
        dbHelper = new DatabaseHelper(context);
        // A writable database is opened here; onCreate reports success only if it is non-null.
        database = dbHelper.getWritableDatabase();
        uriProvider = WebCalContract.getUriProvider(context);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(uriProvider.authority, WebCalContract.WebCals.CONTENT_URI_PATH, 1);
        // The # wildcard matches only numeric segments, so code 2 always carries a parseable id
        // for Long.parseLong in the other methods.
        uriMatcher.addURI(uriProvider.authority, WebCalContract.WebCals.CONTENT_URI_PATH + "/#", 2);

        // When getOrCreateAccount returns null the store calendars are rebuilt from every enabled
        // row; the account is fetched first because rebuildCalendars reads it.
        if (WebCalAccountHelper.getOrCreateAccount(context, false) == null)
        {
            Logger.info("WebCalSDKProvider", "no account found, checking calendars");
            account = WebCalAccountHelper.getAccount(context);
            rebuildCalendars();
        }
        else
        {
            account = WebCalAccountHelper.getAccount(context);
        }
        // In both branches the account is marked syncable and set to sync automatically for the
        // calendar sync authority.
        ContentResolver.setIsSyncable(account, CalendarSyncContract.authority, 1);
        ContentResolver.setSyncAutomatically(account, CalendarSyncContract.authority, true);

        return database != null;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {

        // The collection passes the caller's selection unchanged; an item URI adds the same
        // parenthesised _id condition that delete and update use.
        switch (uriMatcher.match(uri))
        {
            case 1:
                // list of entities
                break;

            case 2:
                // single entity
                long rowId = Long.parseLong(uri.getLastPathSegment());
                if (selection != null)
                {
                    selection = "(" + selection + ") and _id=" + rowId;
                }
                else
                {
                    selection = "_id=" + rowId;
                }
                break;
            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }

        Cursor cursor = database.query("subscribed_calendars", projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null)
        {
            // The cursor watches the requested URI so notifyChange calls from insert, update and
            // delete can reach open cursors.
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        }
        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        switch (uriMatcher.match(uri))
        {
            // Only single-row updates are allowed, so each update touches at most one
            // subscription.
            case 2:
                // single entity
                long calendarId = Long.parseLong(uri.getLastPathSegment());
                if (selection != null)
                {
                    selection = "(" + selection + ") and _id=" + calendarId;
                }
                else
                {
                    selection = "_id=" + calendarId;
                }
                // The values are written as given; refreshCalendar then copies name, color,
                // enabled and sync changes into the store.
                int total = database.update("subscribed_calendars", values, selection, selectionArgs);
                if (total > 0)
                {
                    // refresh this calendar
                    refreshCalendar(calendarId);
                }
                if (total > 0)
                {
                    // notify
                    getContext().getContentResolver().notifyChange(uri, null, false);
                }
                return total;
            // The collection URI is rejected together with every unmatched URI.
            case 1:
            default:
                throw new UnsupportedOperationException("update not allowed, always specify a specific id");
        }
    }
}
