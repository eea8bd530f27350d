/*
 * Tests the calendar sync end to end. Each test writes an iCalendar feed into a temporary folder
 * served by a local server, registers a calendar for an account, runs a sync through the service's
 * binder as the system would, and compares the calendar provider's rows. setUp starts the server
 * on that folder, and feed rewrites files so that a later sync sees the change. rows and events
 * turn provider rows into comparable strings, and withoutIds drops the _id so that rows can be
 * compared across syncs.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.android.providers.calendar.CalendarProvider;

import org.dmfs.android.authenticator.AccountAuthenticator;
import org.dmfs.android.webcalsdk.provider.WebCalContract.WebCals;
import org.dmfs.android.webcalsdk.provider.WebCalProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import account.WebCalAccountHelper;
import calendar.sync.CalendarDatabase;
import localserver.LocalServer;


/**
 * Android's SyncManager binds the sync service and starts a sync of the calendar authority for an account of the app; each enabled
 * calendar of the account is fetched from its feed and written into the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest
{
	/**
	 * Fixture events, each wrapped into a VCALENDAR by feed; STANDUP holds a weekly series with an
	 * EXDATE, an alarm, an attendee and a moved instance with the same UID.
	 */
	private static final String MEETING = "BEGIN:VEVENT\nUID:meeting\nDTSTAMP:20240101T000000Z\nDTSTART:20240105T100000Z\nDTEND:20240105T110000Z\n"
		+ "SUMMARY:Meeting\nEND:VEVENT\n";
	private static final String STANDUP = "BEGIN:VEVENT\nUID:standup\nDTSTAMP:20240101T000000Z\nDTSTART:20240101T090000Z\nDTEND:20240101T093000Z\n"
		+ "RRULE:FREQ=WEEKLY;COUNT=4\nEXDATE:20240108T090000Z\nSUMMARY:Standup\nATTENDEE;CN=Ann:mailto:ann@example.com\n"
		+ "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:-PT15M\nEND:VALARM\nEND:VEVENT\n"
		+ "BEGIN:VEVENT\nUID:standup\nDTSTAMP:20240101T000000Z\nRECURRENCE-ID:20240115T090000Z\nDTSTART:20240115T120000Z\n"
		+ "DTEND:20240115T123000Z\nSUMMARY:Standup moved\nEND:VEVENT\n";
	private static final String HOLIDAY = "BEGIN:VEVENT\nUID:holiday\nDTSTAMP:20240101T000000Z\nDTSTART;VALUE=DATE:20240110\n"
		+ "DTEND;VALUE=DATE:20240111\nSUMMARY:Holiday\nEND:VEVENT\n";
	/**
	 * Has no DTEND; the expected row below shows the end the sync gives it.
	 */
	private static final String CANCELLED = "BEGIN:VEVENT\nUID:cancelled\nDTSTAMP:20240101T000000Z\nDTSTART:20240106T100000Z\nSTATUS:CANCELLED\n"
		+ "SUMMARY:Cancelled\nEND:VEVENT\n";
	/**
	 * An all-day daily series whose EXDATE is a UTC date-time rather than a date.
	 */
	private static final String MONTH_END = "BEGIN:VEVENT\nUID:month-end\nDTSTAMP:20240101T000000Z\nDTSTART;VALUE=DATE:20240131\n"
		+ "DTEND;VALUE=DATE:20240201\nRRULE:FREQ=DAILY;COUNT=3\nEXDATE:20240131T130000Z\nSUMMARY:Month end\nEND:VEVENT\n";
	/**
	 * DTSTART is not a date-time; no row is expected for it and the sync still finishes.
	 */
	private static final String BROKEN = "BEGIN:VEVENT\nUID:broken\nDTSTAMP:20240101T000000Z\nDTSTART:tomorrow\nSUMMARY:Broken\nEND:VEVENT\n";

	/**
	 * The server's root; each test gets an empty folder, so feeds never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private LocalServer server;


	@Before
	public void setUp() throws Exception
	{
		// the user has granted the calendar permissions that the manifest asks for
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// Registered under the app's webcal authority, which WebCals.addCalendar writes to.
		Robolectric.setupContentProvider(WebCalProvider.class, "com.teldavo.demo.webcalprovider");
		// Port 0 lets the server take a free port; server.url gives addresses on it.
		server = LocalServer.start(folder.getRoot(), 0);
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	private void feed(String path, String... events) throws Exception
	{
		// mkdirs creates subfolders such as private/ when the path has a directory part.
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		// Events are concatenated as given, each already ending in a newline.
		Files.writeString(file.toPath(), "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\n" + String.join("", events) + "END:VCALENDAR\n");
	}


	/**
	 * Does what SyncManager does: binds the service, starts a sync on the adapter's binder (as the system, the only caller that the
	 * adapter accepts) and waits until the adapter reports that it finished.
	 */
	private void sync(Account account) throws Exception
	{
		// A new service instance is built and bound on every call, so no adapter object is shared
		// between syncs of one test.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
			.onBind(new Intent("android.content.SyncAdapter")));
		CompletableFuture<SyncResult> finished = new CompletableFuture<>();
		// The uid is reset to the test's own right after startSync, so the provider calls that
		// follow are not made as the system.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub()
		{
			@Override
			public void sendHeartbeat()
			{
			}


			@Override
			public void onFinished(SyncResult result)
			{
				finished.complete(result);
			}
		}, CalendarContract.AUTHORITY, account, new Bundle());
		ShadowBinder.setCallingUid(Process.myUid());
		// Fails with a timeout after 60 seconds if onFinished never comes; the SyncResult itself
		// is not checked.
		finished.get(60, TimeUnit.SECONDS);
	}


	/**
	 * The rows of a table of the calendar provider, each as "column=value, ...", in _id order.
	 */
	private List<String> rows(Uri uri, String selection, String... columns)
	{
		List<String> rows = new ArrayList<>();
		// Sorted by _id, so list comparisons also check order; StringBuilder appends a NULL cell
		// as the text null.
		try (Cursor cursor = context.getContentResolver().query(uri, columns, selection, null, "_id"))
		{
			while (cursor.moveToNext())
			{
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < columns.length; ++i)
				{
					row.append(i == 0 ? "" : ", ").append(columns[i]).append('=').append(cursor.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}


	private List<String> events()
	{
		// _id is the last column so that withoutIds can cut it off with one pattern.
		return rows(Events.CONTENT_URI, null, Events.TITLE, Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.RRULE,
			Events.EXDATE, Events.ORIGINAL_INSTANCE_TIME, Events.HAS_ALARM, Events._ID);
	}


	private static Set<String> withoutIds(List<String> events)
	{
		// The pattern removes ", _id=" and everything after it; collecting into a set also drops
		// order and duplicates.
		return events.stream().map(e -> e.replaceAll(", _id=.*", "")).collect(Collectors.toSet());
	}


	@Test
	public void subscribedFeedSyncsIntoCalendar() throws Exception
	{
		// BROKEN is in the feed but not in the expected set below.
		feed("team.ics", MEETING, STANDUP, HOLIDAY, CANCELLED, MONTH_END, BROKEN);
		// The served file's http URL is handed over with the webcal scheme.
		WebCals.addCalendar(context, URI.create(server.url("team.ics").replace("http:", "webcal:")), "Team", 0xff0000ff);
		Account account = WebCalAccountHelper.getAccount(context);
		// Set before the first sync, since the attendee row is asserted after it.
		AccountManager.get(context).setUserData(account, "sync_attendees", "true");
		// a stored certificate that is not Base64 is no certificate, and the sync goes on
		AccountManager.get(context).setUserData(account, "CERT", "not base64!");

		sync(account);
		List<String> events = events();
		String meeting = "title=Meeting, dtstart=1704448800000, dtend=1704452400000, duration=null, allDay=0, rrule=null, exdate=null, "
			+ "originalInstanceTime=null, hasAlarm=0";
		// dtend is null and duration is PT30M: the series is stored with a duration, the 30
		// minutes between its DTSTART and DTEND.
		String standup = "title=Standup, dtstart=1704099600000, dtend=null, duration=PT30M, allDay=0, rrule=FREQ=WEEKLY;COUNT=4, "
			+ "exdate=20240108T090000Z, originalInstanceTime=null, hasAlarm=1";
		// originalInstanceTime is the RECURRENCE-ID: 1705320000000 minus 1705309200000 is 10800000
		// ms, the three hours between the instance's RECURRENCE-ID and its new start.
		String moved = "title=Standup moved, dtstart=1705320000000, dtend=1705321800000, duration=null, allDay=0, rrule=null, exdate=null, "
			+ "originalInstanceTime=1705309200000, hasAlarm=0";
		// dtend minus dtstart is 86400000 ms, one day, and allDay is 1 because both values are
		// DATEs.
		String holiday = "title=Holiday, dtstart=1704844800000, dtend=1704931200000, duration=null, allDay=1, rrule=null, exdate=null, "
			+ "originalInstanceTime=null, hasAlarm=0";
		// a cancelled event is stored as a cancelled instance (of the time 19720523T231447Z that marks it)
		String cancelled = "title=Cancelled, dtstart=1704535200000, dtend=1704535201000, duration=null, allDay=0, rrule=null, exdate=null, "
			+ "originalInstanceTime=75510887000, hasAlarm=0";
		// an all-day event's EXDATE in the afternoon of the month's last day is the next day, the 1st of the next month
		String monthEnd = "title=Month end, dtstart=1706659200000, dtend=null, duration=P1D, allDay=1, rrule=FREQ=DAILY;COUNT=3, exdate=20240201, "
			+ "originalInstanceTime=null, hasAlarm=0";
		// Sets are compared, so neither row order nor _id values matter here.
		assertEquals(Set.of(meeting, standup, moved, holiday, cancelled, monthEnd), withoutIds(events));
		// the exception belongs to its series, the alarm and the attendee to the series' row
		assertEquals("[title=Standup moved]", rows(Events.CONTENT_URI, "original_sync_id IN (SELECT _sync_id FROM Events WHERE title='Standup')",
			Events.TITLE).toString());
		// A row of just _id reads like _id=42; substring(4) keeps the number after "_id=".
		String series = "event_id=" + rows(Events.CONTENT_URI, "title='Standup'", Events._ID).get(0).substring(4);
		// One reminder and one attendee exist, both on the series row; the VALARM's -PT15M became
		// 15 minutes.
		assertEquals("[minutes=15, method=1, " + series + "]", rows(Reminders.CONTENT_URI, null, Reminders.MINUTES, Reminders.METHOD,
			Reminders.EVENT_ID).toString());
		assertEquals("[attendeeEmail=ann@example.com, attendeeName=Ann, " + series + "]", rows(Attendees.CONTENT_URI, null,
			Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_NAME, Attendees.EVENT_ID).toString());

		// the feed did not change: nothing is written
		sync(account);
		// The lists include _id, so equality shows no row was deleted and inserted again.
		assertEquals(events, events());

		// the meeting gets another title, the holiday is gone: the meeting's row is updated, the holiday's deleted
		feed("team.ics", MEETING.replace("Meeting", "Meeting at noon").replace("DTSTAMP:20240101", "DTSTAMP:20240102"), STANDUP, CANCELLED,
			MONTH_END, BROKEN);
		// another app left an exception of the standup without its instance time: the sync removes it and goes on
		ContentValues invalid = new ContentValues();
		// The invalid row copies the series' calendar id and its sync id as ORIGINAL_SYNC_ID but
		// gets no ORIGINAL_INSTANCE_TIME.
		try (Cursor standupRow = context.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.CALENDAR_ID, Events._SYNC_ID },
			"title='Standup'", null, null))
		{
			standupRow.moveToFirst();
			invalid.put(Events.CALENDAR_ID, standupRow.getLong(0));
			invalid.put(Events.ORIGINAL_SYNC_ID, standupRow.getString(1));
		}
		invalid.put(Events.TITLE, "Invalid");
		invalid.put(Events.DTSTART, 1705320000000L);
		context.getContentResolver().insert(Events.CONTENT_URI, invalid);
		// a minute later (within a minute of a HEAD request the feed counts as unchanged)
		try (SQLiteDatabase db = context.openOrCreateDatabase("WebCalDatabase.db", 0, null))
		{
			// last_head=0 puts the last check at time zero, far more than a minute back, for every
			// subscription row.
			db.execSQL("UPDATE webcals SET last_head=0");
		}
		sync(account);
		// The meeting's full row from the first sync, _id included; the check below shows that the
		// updated row kept this _id.
		String meetingRow = events.stream().filter(e -> e.startsWith(meeting)).findFirst().get();
		List<String> changed = events();
		assertTrue(changed.toString(), changed.contains(meetingRow.replace("Meeting", "Meeting at noon")));
		// No holiday and no Invalid row remain.
		assertEquals(Set.of(meeting.replace("Meeting", "Meeting at noon"), standup, moved, cancelled, monthEnd), withoutIds(changed));

		// the sync that the adapter asked for (it stops after a batch of updates) stores nothing twice
		sync(account);
		// Equal lists with ids: the extra sync inserted, changed and deleted nothing.
		assertEquals(changed, events());
	}


	@Test
	public void feedBehindBasicAuthSyncsForPasswordAccount() throws Exception
	{
		// The .credentials file next to the feed holds the name and password that the account
		// options below repeat.
		feed("private/team.ics", MEETING);
		Files.writeString(new File(folder.getRoot(), "private/.credentials").toPath(), "ann:secret");
		Bundle options = new Bundle();
		options.putString(AccountManager.KEY_ACCOUNT_NAME, "ann");
		options.putString(AccountManager.KEY_PASSWORD, "secret");
		// The account is made through the app's authenticator, and the Account is rebuilt from the
		// name and type in the returned bundle.
		Bundle added = new AccountAuthenticator(context).addAccount(null, "com.teldavo.calendar.account", null, null, options);
		Account account = new Account(added.getString(AccountManager.KEY_ACCOUNT_NAME), added.getString(AccountManager.KEY_ACCOUNT_TYPE));
		// The calendar is added straight to the account's calendar database with the feed's http
		// URL and committed before the sync.
		CalendarDatabase database = new CalendarDatabase(context, account.name, account.type);
		database.addCalendar("Private", server.url("private/team.ics"), 0xff00ff00, true, true, null);
		database.commit();

		sync(account);
		// Only titles are compared: the protected feed's one event arrived.
		assertEquals("[title=Meeting]", rows(Events.CONTENT_URI, null, Events.TITLE).toString());
	}
}
