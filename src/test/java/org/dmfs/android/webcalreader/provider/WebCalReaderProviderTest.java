/*
 * Checks the WebCal reader provider as another app queries it, against iCalendar files that setUp
 * writes to a temporary folder and serves over HTTP. Downloads run in the background and announce
 * themselves through change notifications. counter counts them, and query waits for a given count
 * before reading the events. age sets back the stored download time in the provider's database, so
 * the next query treats the cache as stale and reloads it.
 */
package org.dmfs.android.webcalreader.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;

import org.dmfs.android.webcalreader.provider.WebCalReaderContract.Calendar;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract.Events;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The WebCal reader as another app calls it, against feeds on the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalReaderProviderTest
{
	/**
	 * A calendar name with an escaped comma and a colour, plus three events: a timed event in UTC,
	 * an all-day event, and a Berlin-local event, listed last. The tests expect "\," to read as a
	 * plain comma.
	 */
	static final String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nX-WR-CALNAME:Team\\, Days\r\nX-APPLE-CALENDAR-COLOR:#FF8800\r\n"
		+ "BEGIN:VEVENT\r\nUID:a@x\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:Standup\\, new location: hall\r\nDTSTART:20240105T100000Z\r\n"
		+ "DTEND:20240105T110000Z\r\nLOCATION:Room 1\r\nEND:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:b@x\r\nDTSTAMP:20240101T000000Z\r\nDTSTART;VALUE=DATE:20240110\r\nDTEND;VALUE=DATE:20240111\r\nSUMMARY:Holiday\r\n"
		+ "END:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:c@x\r\nDTSTAMP:20240101T000000Z\r\nDTSTART;TZID=Europe/Berlin:20240105T100000\r\n"
		+ "DTEND;TZID=Europe/Berlin:20240105T113000\r\nSUMMARY:Berlin\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LocalServer server;
	private Context context;
	private ContentResolver resolver;
	/**
	 * Atomic, because the provider's change notifications may come from a thread other than the
	 * test's.
	 */
	private final AtomicInteger changes = new AtomicInteger();
	/**
	 * Built with a null Handler, so onChange is called directly by whoever notifies.
	 */
	private final ContentObserver counter = new ContentObserver(null)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			changes.incrementAndGet();
		}
	};


	@Before
	public void setUp() throws Exception
	{
		Files.write(new File(folder.getRoot(), "feed.ics").toPath(), FEED.getBytes(StandardCharsets.UTF_8));
		server = LocalServer.start(folder.getRoot(), 0);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// The provider is registered under the package name plus ".webcalreaderprovider", the
		// authority the contract's URIs use.
		Robolectric.setupContentProvider(WebCalReaderProvider.class, context.getPackageName() + ".webcalreaderprovider");
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	@Test
	public void calendarGivesNameAndColour()
	{
		// a webcal:// URL is read over http
		try (Cursor c = resolver.query(Calendar.getCalendarUri(context, URI.create(server.url("feed.ics").replace("http:", "webcal:"))), null, null, null,
			null))
		{
			c.moveToFirst();
			// The escaped comma in X-WR-CALNAME is unescaped in the name.
			assertEquals("Team, Days", c.getString(c.getColumnIndex(Calendar.NAME)));
			// The six-digit colour is read with full alpha, giving 0xFFFF8800.
			assertEquals(0xFFFF8800, c.getInt(c.getColumnIndex(Calendar.COLOR)));
			assertEquals(Calendar.NO_ERROR, c.getInt(c.getColumnIndex(Calendar.ERROR_CODE)));
		}
	}


	@Test
	public void missingFeedGivesErrorRow()
	{
		try (Cursor c = resolver.query(Calendar.getCalendarUri(context, URI.create(server.url("missing.ics"))), null, null, null, null))
		{
			// A missing feed still gives one row, carrying an error code and message, so callers
			// can tell a failure from an empty calendar.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertNotEquals(Calendar.NO_ERROR, c.getInt(c.getColumnIndex(Calendar.ERROR_CODE)));
			assertNotNull(c.getString(c.getColumnIndex(Calendar.ERROR_MSG)));
		}
	}


	@Test
	public void eventsAreDownloadedAndReloaded() throws Exception
	{
		// Expires lies an hour ahead, so only the reader's own max age can make the cache stale.
		server.setExpires(3600000);
		Uri events = Events.getEventsUri(context, URI.create(server.url("feed.ics")), -1);
		resolver.registerContentObserver(events, false, counter);
		// The first query finds nothing and starts the download.
		assertEquals(0, query(events, 0).length);
		String[] rows = query(events, 1);
		assertEquals(3, rows.length);
		// 10:00 in Berlin is 09:00 UTC
		assertEquals("Berlin|1704445200000|1704450600000|0|null", rows[0]);
		assertEquals("Standup, new location: hall|1704448800000|1704452400000|0|Room 1", rows[1]);
		// The all-day event spans 86400000 ms, exactly one day, with IS_ALLDAY 1 and LOCATION read
		// as "null".
		assertEquals("Holiday|1704844800000|1704931200000|1|null", rows[2]);

		// a stale cache is reloaded though Expires lies ahead: an unchanged feed answers 304 and keeps the events ...
		age();
		// This query returns at once because one notification has already arrived, but it starts
		// the reload. Each reload is expected to add two notifications, so the waits go 1, then 3,
		// then 5.
		query(events, 1);
		assertEquals(3, query(events, 3).length);
		// ... a changed one gives its new events
		Files.write(new File(folder.getRoot(), "feed.ics").toPath(), FEED.replace("Holiday", "Vacation").getBytes(StandardCharsets.UTF_8));
		age();
		query(events, 3);
		assertEquals("Vacation|1704844800000|1704931200000|1|null", query(events, 5)[2]);
	}


	@Test
	public void eventWithoutEndAskedForWithBareHeader() throws Exception
	{
		// a single all-day event without DTEND lasts one day; a custom header without a colon goes out with an empty value
		Files.write(new File(folder.getRoot(), "plain.ics").toPath(),
			"BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:d@x\r\nDTSTART;VALUE=DATE:20240110\r\nSUMMARY:Day\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
				.getBytes(StandardCharsets.UTF_8));
		// The events URI with -1 as its last argument, plus a custom header parameter.
		Uri events = Events.getEventsUri(context, URI.create(server.url("plain.ics")), -1).buildUpon()
			.appendQueryParameter(WebCalReaderContract.PARAM_CUSTOM_HEADER, "X-Bare").build();
		resolver.registerContentObserver(events, false, counter);
		query(events, 0);
		// With no DTEND, the all-day event still ends 86400000 ms, one day, after its start.
		assertEquals("[Day|1704844800000|1704931200000|1|null]", Arrays.toString(query(events, 1)));
	}


	/**
	 * Queries the events after the provider has sent the given number of change notifications.
	 */
	private String[] query(Uri events, int notifications) throws InterruptedException
	{
		// Waits up to 100 × 100 ms, ten seconds, and then queries anyway. A late download
		// therefore shows up as a wrong row count, not a timeout.
		for (int i = 0; i < 100 && changes.get() < notifications; i++)
		{
			Thread.sleep(100);
		}
		try (Cursor c = resolver.query(events, new String[] { Events.TITLE, Events.DTSTART, Events.DTEND, Events.IS_ALLDAY, Events.LOCATION }, null, null,
			null))
		{
			String[] result = new String[c.getCount()];
			while (c.moveToNext())
			{
				// Each row becomes title|start|end|allday|location. A null location prints as
				// "null".
				result[c.getPosition()] = c.getString(0) + "|" + c.getLong(1) + "|" + c.getLong(2) + "|" + c.getInt(3) + "|" + c.getString(4);
			}
			return result;
		}
	}


	/**
	 * Makes the feed's last download 20 minutes old, older than the reader's default max age of 15.
	 */
	private void age()
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("WebCalDatabase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Subtracts 1200000 ms, twenty minutes, from every row of webcals, so every feed's cache
		// goes stale at once.
		db.execSQL("UPDATE webcals SET last_download = last_download - 1200000");
		db.close();
	}
}
