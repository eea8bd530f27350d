/*
 * Tests CalendarDatabase against the platform calendar provider: calendar records per account, and
 * event rows with reminders, attendees and detached instances. Changes are queued and take effect
 * only after commit or flush, which the tests check by reading before and after. Query results
 * arrive through listener callbacks that Rows collects into one list of ContentValues per callback
 * kind. writeEvent builds the event fixture that the event tests share.
 */
package calendar.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Base64;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import calendar.sync.CalendarDatabase.CalendarRecord;
import sync.SyncScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class CalendarDatabaseTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private CalendarDatabase database;


	/**
	 * Collects the rows that the store delivers.
	 */
	private static class Rows implements EventSyncListener, EventLoadListener, EventChangeListener
	{
		/**
		 * loaded gets rows from onCursorLoaded, changed from onCursorChanged; reminders and
		 * attendees get the rows of their own queries.
		 */
		final List<ContentValues> loaded = new ArrayList<>(), changed = new ArrayList<>(), reminders = new ArrayList<>(), attendees = new ArrayList<>();


		private static void add(List<ContentValues> list, Cursor cursor)
		{
			ContentValues values = new ContentValues();
			// The row is copied into ContentValues so that it can be asserted after the query has
			// returned.
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			list.add(values);
		}


		@Override
		public void onCursorLoaded(Cursor cursor)
		{
			add(loaded, cursor);
		}


		@Override
		public void onCursorChanged(Cursor cursor)
		{
			add(changed, cursor);
		}


		@Override
		public void addReminderRow(Cursor cursor)
		{
			add(reminders, cursor);
		}


		@Override
		public void addAttendeeRow(Cursor cursor)
		{
			add(attendees, cursor);
		}
	}


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// Each test starts with a fresh provider and a database bound to one account name and
		// type.
		database = new CalendarDatabase(context, "user", "org.example.account");
	}


	private long addCalendar(String url)
	{
		// addCalendar only queues; commit writes it, and findCalendar then returns its record by
		// URL for the _id.
		database.addCalendar("Feed", url, 0xff0000, true, true, "sports");
		database.commit();
		return database.findCalendar(url).id;
	}


	private static String encode(String syncId)
	{
		// Sync ids are passed to the query methods in URL-safe Base64 without line breaks.
		return Base64.encodeToString(syncId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}


	@Test
	public void calendarsOfTheAccount()
	{
		// Same URL under another account name; the assertions show each database sees only its own
		// account's calendars.
		CalendarDatabase other = new CalendarDatabase(context, "other", "org.example.account");
		other.addCalendar("Other", "content://a/1", 1, true, true, null);
		other.commit();
		long id = addCalendar("content://a/1");

		CalendarRecord record = database.findCalendar("content://a/1");
		assertEquals("Feed", record.displayName);
		assertEquals(0xff0000, record.color);
		assertTrue(record.syncEnabled);
		assertEquals("sports", record.category);
		assertNull(database.findCalendar("content://a/2"));

		database.setDisplayName(id, "Renamed");
		database.setColor(id, 0x00ff00);
		database.updateSyncEnabled(id, false);
		database.setSyncToken(id, "ctag-1", true);
		// The setters only queue: until commit the old name is still read.
		assertEquals("Feed", database.findCalendar("content://a/1").displayName);
		database.commit();
		record = database.getCalendars()[0];
		assertEquals(1, database.getCalendars().length);
		assertEquals("Renamed", record.displayName);
		assertEquals(0x00ff00, record.color);
		assertFalse(record.syncEnabled);
		assertEquals("ctag-1", record.syncToken);

		// Removing this account's calendar leaves the other account's calendar with the same URL
		// in place.
		database.removeCalendar(id);
		database.commit();
		assertEquals(0, database.getCalendars().length);
		assertEquals(1, other.getCalendars().length);

		Account account = new Account("user", "org.example.account");
		// 2 * 60 * 60 * 1000 ms is two hours, read back as a period of 7200 seconds.
		SyncScheduler.schedulePeriodicSync(account, 2 * 60 * 60 * 1000, new Bundle());
		assertEquals(7200, ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).get(0).period);
	}


	/**
	 * Queues an event with two reminders and an attendee and a detached instance in one batch.
	 */
	private long writeEvent(long calendarId) throws Exception
	{
		// The writers below use the calendar id set here.
		database.setCalendarId(calendarId);
		EventWriter writer = database.getWriterBySyncId("http://host/e1");
		writer.insert("http://host/e1", "stamp-1", false).withValue("title", "Meeting").withValue("dtstart", 1000L);
		writer.commit();
		// Alarm and attendee operations join the writer's batch and refer to the event through its
		// back reference, since the event's id exists only once the batch is applied.
		AlarmOperation alarms = database.getAlarmOperation(-1, writer.batch);
		alarms.setBackReference(writer.getBackReference());
		alarms.insertAlarm(10, 1);
		alarms.addToBatch();
		alarms.insertAlarm(30, 1);
		alarms.addToBatch();
		AttendeeOperation attendee = database.getAttendeeOperation(-1, writer.batch);
		attendee.setBackReference(writer.getBackReference());
		attendee.insertAttendee().withValue("attendeeEmail", "ann@example.org");
		attendee.addToBatch();
		EventWriter instance = database.getWriterBySyncId("http://host/e1");
		// The third argument is true here and false for the main event; this row gets no UID.
		instance.insert("http://host/e1", null, true).withValue("dtstart", 5000L);
		instance.commit();
		// flush sends the queued batch; the query follows it.
		database.flush();

		Rows rows = new Rows();
		database.query(calendarId, rows);
		// One loaded row although two were inserted: query by calendar id does not deliver the
		// detached instance.
		assertEquals(1, rows.loaded.size());
		return rows.loaded.get(0).getAsLong("_id");
	}


	@Test
	public void eventWithRemindersAndAttendee() throws Exception
	{
		long calendarId = addCalendar("content://a/1");
		long eventId = writeEvent(calendarId);

		Rows rows = new Rows();
		assertEquals(Long.valueOf(eventId), database.queryBySyncId(calendarId, encode("http://host/e1"), rows));
		ContentValues event = rows.loaded.get(0);
		assertEquals("Meeting", event.getAsString("title"));
		assertEquals("stamp-1", event.getAsString(calendar.CalendarContractCompat.Events.UID));
		// dirty is 0: rows written through the database are not marked as local changes.
		assertEquals(0, (int) event.getAsInteger("dirty"));

		database.queryReminders(eventId, rows);
		database.queryAttendees(eventId, rows);
		assertEquals(2, rows.reminders.size());
		assertEquals(30, (int) rows.reminders.get(1).getAsInteger("minutes"));
		assertEquals(1, rows.attendees.size());
		assertEquals("ann@example.org", rows.attendees.get(0).getAsString("attendeeEmail"));

		// the detached instance is delivered with its event's sync id, not as an event of its own
		database.queryBySyncId(encode("http://host/e1"), rows);
		assertEquals(1, rows.changed.size());
		assertEquals(5000L, (long) rows.changed.get(0).getAsLong("dtstart"));
		assertTrue(database.queryByUid(calendarId, encode("http://host/e1"), new Rows()) != null);
	}


	@Test
	public void eventUpdatedAndDeleted() throws Exception
	{
		long calendarId = addCalendar("content://a/1");
		long eventId = writeEvent(calendarId);

		// a change on the device makes the calendar dirty, the sync's update makes it clean again
		ContentValues moved = new ContentValues();
		moved.put("dtstart", 2000L);
		// Updated through the content resolver, outside the database, to stand for a change made
		// on the device.
		context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), moved, null, null);
		assertTrue(database.isDirty(calendarId));

		EventWriter writer = database.getWriter(eventId);
		writer.update("http://host/e1", "stamp-2", false).withValue("title", "Moved");
		writer.commit();
		database.flush();
		// The writer's update and flush clear the dirty state the device change set.
		assertFalse(database.isDirty(calendarId));
		Rows rows = new Rows();
		assertTrue(database.queryById(eventId, rows));
		assertEquals("Moved", rows.changed.get(0).getAsString("title"));
		assertEquals("stamp-2", rows.changed.get(0).getAsString(calendar.CalendarContractCompat.Events.UID));
		// nothing changed since: the event source has nothing to write
		EventSource source = new EventSource(database, calendarId, null, null);
		source.getChildren();
		assertFalse(source.commit());

		// a writer made for a sync id updates the detached instance that refers to it, without a new sync id
		writer = database.getWriterBySyncId("http://host/e1");
		writer.update(null, null, true).withValue("dtstart", 6000L);
		writer.commit();
		database.flush();
		rows = new Rows();
		database.queryBySyncId(encode("http://host/e1"), rows);
		assertEquals(6000L, (long) rows.changed.get(0).getAsLong("dtstart"));

		// later operations of a writer refer to the row of its insert, not to the count of its update
		writer = database.getWriterBySyncId("http://host/e2");
		// Insert, update and delete of this event are committed one after another and applied by
		// one flush; the row ends up deleted and the first event is untouched.
		writer.insert("http://host/e2", "stamp-1", false).withValue("dtstart", 1000L);
		writer.commit();
		writer.update(null, "stamp-2", false);
		writer.commit();
		writer.delete();
		writer.commit();
		database.flush();
		assertNull(database.queryBySyncId(calendarId, encode("http://host/e2"), new Rows()));
		assertTrue(database.queryById(eventId, new Rows()));

		writer = database.getWriter(eventId);
		writer.delete();
		writer.commit();
		database.flush();
		rows = new Rows();
		database.queryById(eventId, rows);
		database.queryReminders(eventId, rows);
		// Deleting the event also leaves no reminders under its id.
		assertEquals(0, rows.changed.size() + rows.reminders.size());
	}
}
