/*
 * Each test writes an iCalendar file into a temporary folder and serves it over HTTP with
 * LocalServer on a free port (0). One test syncs twice against a changed file to see which object
 * stamps and which collection tag change. The other closes a download after ten bytes and expects
 * a cache-only fetch to fail. Every WebCalSource is shut down in a finally block, and the server
 * is stopped the same way.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import localserver.LocalServer;
import mail.mime.CalendarComponent;

import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * WebCalSource as the sync adapter drives it: checkModified, sync, ids, stamps and the collection's tag.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalSourceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test
	public void syncIndexesEventsByUidAcrossTwoSyncs() throws Exception
	{
		File feed = new File(folder.getRoot(), "feed.ics");
		// Event b's SUMMARY contains "uid: 5"; the expected ids show that this text is not taken
		// as a UID.
		write(feed, event("a@x", "DTSTAMP:20240101T000000Z\r\nSUMMARY:One") + event("b@x", "SUMMARY:ask for uid: 5"));
		LocalServer server = LocalServer.start(folder.getRoot(), 0);
		try
		{
			String base = server.url("feed.ics");
			// the sync adapter hands on webcal:// URLs as they are
			Map<String, String> first = sync(base.replace("http:", "webcal:"));
			// Ids are the http URL plus # and the UID, even though this sync got a webcal: URL.
			// The VTODO gets no id, and TreeMap order puts "tag" after keys starting with "http".
			assertEquals(Arrays.asList(base + "#a@x", base + "#b@x", "tag"), Arrays.asList(first.keySet().toArray()));

			// a new DTSTAMP alone keeps the stamp, a new SUMMARY changes it
			write(feed, event("a@x", "DTSTAMP:20240202T000000Z\r\nSUMMARY:One") + event("b@x", "SUMMARY:ask for uid: 6") + event("c@x", "SUMMARY:Three"));
			Map<String, String> second = sync(base);
			assertEquals(Arrays.asList(base + "#a@x", base + "#b@x", base + "#c@x", "tag"), Arrays.asList(second.keySet().toArray()));
			// Only DTSTAMP differs for a@x, so the stamp and SUMMARY string must be equal.
			assertEquals(first.get(base + "#a@x"), second.get(base + "#a@x"));
			// Splitting on | keeps only the stamp, without the SUMMARY the helper appended.
			assertNotEquals(first.get(base + "#b@x").split("\\|")[0], second.get(base + "#b@x").split("\\|")[0]);
			assertTrue(second.get(base + "#b@x").endsWith("|SUMMARY:ask for uid: 6"));
			// The collection tag follows the file content, which gained event c and changed b.
			assertNotEquals(first.get("tag"), second.get("tag"));
		}
		finally
		{
			server.stop();
		}
	}


	@Test
	public void feedReadInPartIsNotTakenFromTheCache() throws Exception
	{
		write(new File(folder.getRoot(), "feed.ics"), event("a@x", "SUMMARY:One"));
		LocalServer server = LocalServer.start(folder.getRoot(), 0);
		try
		{
			WebCalSource source = new WebCalSource(RuntimeEnvironment.getApplication(), server.url("feed.ics"));
			try (InputStream in = source.fetch())
			{
				// Only ten bytes are read before the stream is closed, so the download never
				// reaches its end.
				in.read(new byte[10]);
			}
			source.shutdown();
			// the download was not read to its end, so there is no cached copy to read
			new WebCalSource(RuntimeEnvironment.getApplication(), server.url("feed.ics")).fetch(true);
			fail("a truncated feed came from the cache");
		}
		catch (IOException e)
		{
			// Only this exact message passes; any other IOException, such as a failed connection,
			// fails the equality check.
			assertEquals("no cached file available", e.getMessage());
		}
		finally
		{
			server.stop();
		}
	}


	/**
	 * Runs one sync against url on a fresh source and returns each id's stamp and SUMMARY joined
	 * by |, plus the collection tag under "tag". checkModified must report a change first. After
	 * sync, no ids may be pending or deleted.
	 */
	private static Map<String, String> sync(String url) throws Exception
	{
		VCalendar.registerComponent();
		WebCalSource source = new WebCalSource(RuntimeEnvironment.getApplication(), url);
		try
		{
			assertTrue(source.checkModified());
			source.sync(null, false);
			assertFalse(source.getPendingIds().hasNext());
			assertFalse(source.getDeletedIds().hasNext());
			Map<String, String> stamps = new TreeMap<>();
			for (Iterator<String> ids = source.getIds(); ids.hasNext();)
			{
				String id = ids.next();
				// loadCalendar hands the parser this one object, wrapped in a VCALENDAR
				VCalendar calendar = source.loadCalendar(id);
				// The loaded calendar's etag must be the stamp the source reports for the same id.
				assertEquals(source.getStamp(id), calendar.getEtag());
				Set<CalendarComponent> events = calendar.getComponents(VEvent.class);
				assertEquals(1, events.size());
				// The property is appended by its string form, which the first test expects to be
				// the whole SUMMARY line.
				stamps.put(id, source.getStamp(id) + "|" + events.iterator().next().getProperty("SUMMARY"));
			}
			stamps.put("tag", source.getCalendarResource().getTag());
			return stamps;
		}
		finally
		{
			source.shutdown();
		}
	}


	private static String event(String uid, String lines)
	{
		// The UID follows the caller's lines, and DTSTART is fixed, so objects differ only in what
		// is passed in.
		return "BEGIN:VEVENT\r\n" + lines + "\r\nUID:" + uid + "\r\nDTSTART:20240105T100000Z\r\nEND:VEVENT\r\n";
	}


	private static void write(File file, String events) throws Exception
	{
		// Always appends a VTODO after the events, which the tests expect to get no id.
		Files.write(file.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + events + "BEGIN:VTODO\r\nUID:t@x\r\nEND:VTODO\r\nEND:VCALENDAR\r\n")
			.getBytes(StandardCharsets.UTF_8));
	}
}
