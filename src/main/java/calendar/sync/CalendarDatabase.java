/*
 * Reads and writes one account's calendars and events in Android's calendar provider, marking
 * every URI as a sync-adapter call for that account. Reads run at once and hand each row to a
 * listener callback while the cursor is open. Writes are queued in two BatchOperations: calendar
 * rows in calendarBatch and event changes from the handed-out writers in batch. setCalendarId and
 * setRange hold state that later calls read, so they must be set before the writers and queries
 * that depend on them.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import app.batch.BatchOperations;


/**
 * The calendars of one account in Android's calendar provider and their events, read and written as that account's sync adapter. A
 * calendar's URL is its _sync_id, its sync token (ctag) and category are the sync columns cal_sync1 and cal_sync2. Changes of calendars
 * wait for {@link #commit()}; the writers that it hands out share one batch, which {@link #flush()} applies.
 */
public class CalendarDatabase implements EventStore
{
	/**
	 * Calendar sync columns that hold the sync token and the category; the provider lets only
	 * sync-adapter calls write them.
	 */
	private static final String SYNC_TOKEN = Calendars.CAL_SYNC1;
	private static final String CATEGORY = Calendars.CAL_SYNC2;
	/**
	 * Selects attendee rows whose event lies in a calendar of this account. The two ? take
	 * accountName and accountType, in that order, and the subqueries name the Events and Calendars
	 * tables directly.
	 */
	private static final String ACCOUNT_ATTENDEES = Attendees.EVENT_ID + " IN (SELECT _id FROM Events WHERE calendar_id IN "
		+ "(SELECT _id FROM Calendars WHERE account_name=? AND account_type=?))";

	private final ContentResolver resolver;
	private final String accountName;
	private final String accountType;
	/**
	 * Kept apart from batch, so commit and flush each apply only their own kind of change.
	 */
	private final BatchOperations calendarBatch;
	/**
	 * Shared by every EventWriter this object hands out.
	 */
	private final BatchOperations batch;

	/**
	 * -1 matches no calendar row, so calendar-scoped calls made before setCalendarId find nothing,
	 * and writers receive -1.
	 */
	private long calendarId = -1;
	/**
	 * Null leaves the range open on that side.
	 */
	private Time rangeStart;
	private Time rangeEnd;


	/**
	 * A calendar of the account.
	 */
	public static class CalendarRecord
	{
		public long id;
		public String url;
		public String displayName;
		public int color;
		public boolean syncEnabled;
		public String syncToken;
		public String category;
	}


	public CalendarDatabase(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		this.calendarBatch = new BatchOperations(resolver, CalendarContract.AUTHORITY);
		this.batch = new BatchOperations(resolver, CalendarContract.AUTHORITY);
	}


	/**
	 * Appends caller_is_syncadapter plus the account name and type; the provider requires these
	 * for sync-adapter access such as inserting calendars and writing sync columns.
	 */
	private Uri asSyncAdapter(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}


	/**
	 * Returns the account's calendar with the given URL, or null.
	 */
	public CalendarRecord findCalendar(String url)
	{
		// If several rows share the URL, the first row the cursor returns wins.
		CalendarRecord[] records = getCalendars(Calendars._SYNC_ID + "=?", url);
		return records.length == 0 ? null : records[0];
	}


	public CalendarRecord[] getCalendars()
	{
		return getCalendars(null);
	}


	private CalendarRecord[] getCalendars(String selection, String... args)
	{
		List<CalendarRecord> records = new ArrayList<>();
		// Columns are read by position below, so this projection's order must match indices 0 to
		// 6.
		Cursor cursor = resolver.query(asSyncAdapter(Calendars.CONTENT_URI), new String[] { Calendars._ID, Calendars._SYNC_ID,
			Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR, Calendars.SYNC_EVENTS, SYNC_TOKEN, CATEGORY }, selection, args, null);
		try
		{
			while (cursor.moveToNext())
			{
				CalendarRecord record = new CalendarRecord();
				record.id = cursor.getLong(0);
				record.url = cursor.getString(1);
				record.displayName = cursor.getString(2);
				record.color = cursor.getInt(3);
				// SYNC_EVENTS is stored as an int, and any non-zero value counts as enabled.
				record.syncEnabled = cursor.getInt(4) != 0;
				record.syncToken = cursor.getString(5);
				record.category = cursor.getString(6);
				records.add(record);
			}
		}
		finally
		{
			cursor.close();
		}
		return records.toArray(new CalendarRecord[0]);
	}


	/**
	 * Adds a read-only calendar to the account.
	 */
	public void addCalendar(String displayName, String url, int color, boolean syncEnabled, boolean visible, String category)
	{
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, accountName);
		values.put(Calendars.ACCOUNT_TYPE, accountType);
		values.put(Calendars._SYNC_ID, url);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		values.put(Calendars.CALENDAR_COLOR, color);
		values.put(Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0);
		values.put(Calendars.VISIBLE, visible ? 1 : 0);
		// New calendars start read-only; setWritable can raise them to owner access later.
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		values.put(CATEGORY, category);
		// The insert is only queued, so findCalendar and getCalendars do not see the calendar
		// until commit runs.
		calendarBatch.add(ContentProviderOperation.newInsert(asSyncAdapter(Calendars.CONTENT_URI)).withValues(values).build());
	}


	/**
	 * Removes the calendar and its events.
	 */
	public void removeCalendar(long id)
	{
		calendarBatch.add(ContentProviderOperation.newDelete(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, id))).build());
	}


	/**
	 * Each call queues its own single-column update of the calendar row, and nothing changes until
	 * commit. For example, setSyncToken with synced set queues two updates on the same row.
	 */
	private void updateCalendar(long id, String column, Object value)
	{
		calendarBatch.add(ContentProviderOperation.newUpdate(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, id)))
			.withValue(column, value).build());
	}


	public void setDisplayName(long id, String displayName)
	{
		updateCalendar(id, Calendars.CALENDAR_DISPLAY_NAME, displayName);
	}


	public void setColor(long id, int color)
	{
		updateCalendar(id, Calendars.CALENDAR_COLOR, color);
	}


	public void updateSyncEnabled(long id, boolean syncEnabled)
	{
		updateCalendar(id, Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0);
	}


	public void updateCategory(long id, String category)
	{
		updateCalendar(id, CATEGORY, category);
	}


	/**
	 * Stores the calendar's sync token (ctag); an empty token makes the next sync fetch the calendar. A synced calendar is no longer
	 * dirty.
	 */
	public void setSyncToken(long id, String syncToken, boolean synced)
	{
		updateCalendar(id, SYNC_TOKEN, syncToken);
		if (synced)
		{
			// Without synced, the calendar's DIRTY flag is left as it was.
			updateCalendar(id, Calendars.DIRTY, 0);
		}
	}


	public void setWritable(long id, boolean writable)
	{
		updateCalendar(id, Calendars.CALENDAR_ACCESS_LEVEL, writable ? Calendars.CAL_ACCESS_OWNER : Calendars.CAL_ACCESS_READ);
	}


	/**
	 * Applies the calendar changes made since the last commit.
	 */
	public void commit()
	{
		calendarBatch.execute();
	}


	/**
	 * Whether the calendar has events changed or deleted on the device since their last sync.
	 */
	public boolean isDirty(long id)
	{
		// Counts this calendar's event rows with DIRTY=1; the rows themselves are not read.
		Cursor cursor = resolver.query(asSyncAdapter(Events.CONTENT_URI), new String[] { Events._ID }, Events.CALENDAR_ID + "=? AND "
			+ Events.DIRTY + "=1", new String[] { String.valueOf(id) }, null);
		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Reads the account's attendee rows with the columns the sync uses; throws if the provider can't.
	 */
	public void checkAttendeesTable()
	{
		// Uses the same account selection that resetAttendeesTable deletes with and asks for every
		// attendee column the sync reads; the cursor is then closed unread.
		Cursor cursor = resolver.query(asSyncAdapter(Attendees.CONTENT_URI), new String[] { Attendees._ID, Attendees.EVENT_ID,
				Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS,
				Attendees.ATTENDEE_RELATIONSHIP }, ACCOUNT_ATTENDEES, new String[] { accountName, accountType }, null);
		// A null cursor means the provider could not answer the query.
		if (cursor == null)
		{
			throw new IllegalStateException("attendees table not available");
		}
		cursor.close();
	}


	/**
	 * Removes the attendee rows of the account's events.
	 */
	public void resetAttendeesTable()
	{
		// Deletes at once, outside both batches.
		resolver.delete(asSyncAdapter(Attendees.CONTENT_URI), ACCOUNT_ATTENDEES, new String[] { accountName, accountType });
	}


	/**
	 * Sets the calendar whose events the queries, writers and {@link #hasSyncId(String)} address.
	 */
	public void setCalendarId(long calendarId)
	{
		// Read by the writers, queryBySyncId(String) and hasSyncId at the time of the call. The
		// query, queryBySyncId(long, ...) and queryByUid methods take the calendar id as an
		// argument instead.
		this.calendarId = calendarId;
	}


	/**
	 * Limits {@link #query(long, CursorListener)} to events that touch the given range; null leaves that side open.
	 */
	public void setRange(Time start, Time end)
	{
		// The Time objects are kept by reference and converted to milliseconds only when query
		// runs, so changing them later affects the next query.
		this.rangeStart = start;
		this.rangeEnd = end;
	}


	/**
	 * Delivers each row to the listener; returns the id of the last row or null if there was none.
	 */
	private Long deliver(Uri uri, String selection, String[] args, CursorListener listener, boolean changed)
	{
		// A null projection returns all columns, so listeners can read any event column by name.
		Cursor cursor = resolver.query(asSyncAdapter(uri), null, selection, args, null);
		Long id = null;
		try
		{
			while (cursor.moveToNext())
			{
				// The id is overwritten on every row, so after the loop it is the last row's id. A
				// cursor without an _id column throws IllegalArgumentException.
				id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				// changed selects the callback. The cursor is closed after the loop, so listeners
				// must read their values during the call.
				if (changed)
				{
					listener.onCursorChanged(cursor);
				}
				else
				{
					listener.onCursorLoaded(cursor);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return id;
	}


	/**
	 * Delivers the events of the calendar (not the detached instances of a stored event, which the event loads itself) within the range
	 * to {@link CursorListener#onCursorLoaded(Cursor)}.
	 */
	public void query(long calendarId, CursorListener listener)
	{
		// Skips rows whose ORIGINAL_SYNC_ID equals some event's _SYNC_ID; the subquery spans every
		// row of Events, not just this calendar. A detached instance whose event is absent is
		// still delivered.
		String selection = Events.CALENDAR_ID + "=? AND (" + Events.ORIGINAL_SYNC_ID + " IS NULL OR " + Events.ORIGINAL_SYNC_ID + " NOT IN (SELECT "
			+ Events._SYNC_ID + " FROM Events WHERE " + Events._SYNC_ID + " IS NOT NULL))";
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(calendarId));
		// Keeps events that overlap [start, end). For example, with a range of 10:00 to 11:00, an
		// event from 09:00 to 10:00 passes because DTEND equals start, and one starting at 11:00
		// fails. A null DTEND always passes.
		if (rangeStart != null)
		{
			selection += " AND (" + Events.DTEND + " IS NULL OR " + Events.DTEND + ">=?)";
			// Arguments are added in the order their ? appear in the selection.
			args.add(String.valueOf(rangeStart.toMillis(false)));
		}
		if (rangeEnd != null)
		{
			selection += " AND " + Events.DTSTART + "<?";
			args.add(String.valueOf(rangeEnd.toMillis(false)));
		}
		deliver(Events.CONTENT_URI, selection, args.toArray(new String[0]), listener, false);
	}


	/**
	 * Delivers the calendar's event with the given sync id to {@link CursorListener#onCursorLoaded(Cursor)}; returns its id or null.
	 */
	public Long queryBySyncId(long calendarId, String syncId, CursorListener listener)
	{
		// Matches the row's own _SYNC_ID. With duplicate sync ids, all rows are delivered and the
		// last id is returned.
		return deliver(Events.CONTENT_URI, Events.CALENDAR_ID + "=? AND " + Events._SYNC_ID + "=?",
			new String[] { String.valueOf(calendarId), syncId }, listener, false);
	}


	/**
	 * Delivers the calendar's detached instances of the given sync id to {@link CursorListener#onCursorLoaded(Cursor)}; returns the id of
	 * the last or null.
	 */
	public Long queryByUid(long calendarId, String syncId, CursorListener listener)
	{
		// Matches on ORIGINAL_SYNC_ID, that is, the rows that refer to the event with this sync
		// id.
		return deliver(Events.CONTENT_URI, Events.CALENDAR_ID + "=? AND " + Events.ORIGINAL_SYNC_ID + "=?",
			new String[] { String.valueOf(calendarId), syncId }, listener, false);
	}


	/**
	 * Delivers the event row to {@link CursorListener#onCursorChanged(Cursor)}; returns whether there was one.
	 */
	@Override
	public boolean queryById(long id, CursorListener callback)
	{
		// Not limited to the current calendar; returns true exactly when a row with this _id
		// exists.
		return deliver(Events.CONTENT_URI, Events._ID + "=?", new String[] { String.valueOf(id) }, callback, true) != null;
	}


	/**
	 * Delivers the detached instances of the event with this sync id to {@link CursorListener#onCursorChanged(Cursor)}.
	 */
	@Override
	public boolean queryBySyncId(String syncId, CursorListener callback)
	{
		// Uses the calendarId field, and unlike queryBySyncId(long, ...) it hands rows to
		// onCursorChanged.
		deliver(Events.CONTENT_URI, Events.CALENDAR_ID + "=? AND " + Events.ORIGINAL_SYNC_ID + "=?",
			new String[] { String.valueOf(calendarId), syncId }, callback, true);
		// Returns true whether or not any row was found.
		return true;
	}


	/**
	 * Whether a detached instance of the event with this sync id was changed on the device.
	 */
	@Override
	public boolean hasSyncId(String id)
	{
		// Counts only dirty detached instances in the current calendar, so unchanged instances
		// give false.
		Cursor cursor = resolver.query(asSyncAdapter(Events.CONTENT_URI), new String[] { Events._ID }, Events.CALENDAR_ID + "=? AND "
			+ Events.ORIGINAL_SYNC_ID + "=? AND " + Events.DIRTY + "=1", new String[] { String.valueOf(calendarId), id }, null);
		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Delivers the event's reminder rows to {@link EventLoadListener#addReminderRow(Cursor)}.
	 */
	@Override
	public void queryReminders(long eventId, EventLoadListener callback)
	{
		// Requests all reminder columns; each row is handed over while the cursor is open, and the
		// cursor is then closed.
		Cursor cursor = resolver.query(asSyncAdapter(Reminders.CONTENT_URI), null, Reminders.EVENT_ID + "=?",
			new String[] { String.valueOf(eventId) }, null);
		try
		{
			while (cursor.moveToNext())
			{
				callback.addReminderRow(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Delivers the event's attendee rows to {@link EventChangeListener#addAttendeeRow(Cursor)}.
	 */
	@Override
	public void queryAttendees(long eventId, EventChangeListener listener)
	{
		Cursor cursor = resolver.query(asSyncAdapter(Attendees.CONTENT_URI), null, Attendees.EVENT_ID + "=?",
			new String[] { String.valueOf(eventId) }, null);
		try
		{
			while (cursor.moveToNext())
			{
				listener.addAttendeeRow(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	@Override
	public EventWriter getWriter(long eventId)
	{
		// The writer receives the current calendarId field and the shared batch, so its operations
		// wait for flush.
		return new EventWriter(accountName, accountType, eventId, calendarId, batch);
	}


	@Override
	public EventWriter getWriterBySyncId(String syncId)
	{
		return new EventWriter(accountName, accountType, syncId, calendarId, batch);
	}


	@Override
	public AlarmOperation getAlarmOperation(long eventId, BatchOperations batchOperations)
	{
		// Uses the caller's batch instead of the shared one, so whoever executes that batch
		// decides when the alarm operations run.
		return new AlarmOperation(accountName, accountType, eventId, batchOperations);
	}


	@Override
	public AttendeeOperation getAttendeeOperation(long eventId, BatchOperations batchOperations)
	{
		return new AttendeeOperation(accountName, accountType, eventId, batchOperations);
	}


	/**
	 * Applies the operations that the writers queued, in one batch.
	 */
	public void flush()
	{
		batch.execute();
	}
}
