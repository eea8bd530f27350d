/*
 * Builds a ScanEngine over an in-memory feed, with one range descriptor bounded by BEGIN:VEVENT
 * and END:VEVENT lines. The descriptor has two keys: a UID prefix matcher and a digest matcher
 * that leaves out empty and DTSTAMP lines. index maps each range's UID to its digest, the range
 * and the whole scan result. The tests check range offsets and how digests respond to edits, and
 * they replay one range from a file inside a VCALENDAR wrapper. A separate test covers pausing
 * StreamPump from inside a sink.
 */
package scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.stream.filter.ByteSink;
import app.stream.filter.StreamPump;
import digest.DigestMatcher;
import match.MatchTarget;
import match.Matcher;
import prefix.PrefixMatcher;
import tagrange.TagRange;
import tagrange.simple.SimpleTagRangeDescriptor;
import tagrange.stream.RangeInputStream;


/**
 * Indexes a feed as WebCalSource does: one range per VEVENT with its UID and a digest of its lines but DTSTAMP.
 */
public class ScanEngineTest
{
	/**
	 * index tells the keys apart by comparing matcher identity, so each key must keep this one
	 * instance.
	 */
	private final Matcher<?> uid = new PrefixMatcher("UID:");
	private final Matcher<?> stamp;


	public ScanEngineTest() throws Exception
	{
		// Lines for which the predicate is true are left out of the digest: empty ones and those
		// starting with DTSTAMP.
		stamp = new DigestMatcher(text -> text.isEmpty() || text.startsWith("DTSTAMP"));
	}


	private static String event(String uid, String summary, String dtstamp)
	{
		// The DESCRIPTION holds "uid: 5" mid-line, and SUMMARY has a folded continuation " fold";
		// the tests expect neither to become a UID.
		return "BEGIN:VEVENT\r\nDESCRIPTION:ask for uid: 5\r\nUID:" + uid + "\r\nDTSTAMP:" + dtstamp + "\r\nSUMMARY:" + summary + "\r\n fold\r\nEND:VEVENT\r\n";
	}


	private Map<String, Object[]> index(String feed) throws Exception
	{
		ScanEngine engine = new ScanEngine(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
		SimpleTagRangeDescriptor descriptor = new SimpleTagRangeDescriptor("BEGIN:VEVENT\r\n", "END:VEVENT\r\n", engine, 10);
		// addKey returns the descriptor, so the calls chain; stamp is added before uid.
		descriptor.addKey(stamp).addKey(uid);
		engine.addMatcher(descriptor);
		ScanResult result = engine.build();
		Map<String, Object[]> byUid = new HashMap<>();
		for (TagRange range : result.tagRanges)
		{
			String id = null;
			String digest = null;
			for (MatchTarget<?> key : range.getKeys())
			{
				if (key.getMatcher() == uid)
				{
					// toString gives the matched value, such as a@x for UID:a@x, as the lookups in
					// the tests expect.
					id = key.toString();
				}
				else if (key.getMatcher() == stamp)
				{
					digest = key.toString();
				}
			}
			// A range without a UID key lands under null, and a repeated UID replaces the earlier
			// range.
			byUid.put(id, new Object[] { digest, range, result });
		}
		return byUid;
	}


	@Test
	public void pumpPausesAndResumesAfterTheByte() throws Exception
	{
		// The sink returns false for every byte and pauses after 'a'. The first pump() returns
		// false with only "a" seen. The second pump() resumes at 'b', runs to the end and calls
		// finish once, giving "abc.".
		StreamPump pump = new StreamPump(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)));
		StringBuilder seen = new StringBuilder();
		pump.addSink(new ByteSink()
		{
			@Override
			protected void finish()
			{
				seen.append('.');
			}


			@Override
			protected boolean accept(byte b)
			{
				seen.append((char) b);
				if (b == 'a')
				{
					pump.pause();
				}
				return false;
			}
		});
		assertFalse(pump.pump());
		assertEquals("a", seen.toString());
		assertTrue(pump.pump());
		assertEquals("abc.", seen.toString());
	}


	@Test
	public void indexesObjectsByUidWithStamps() throws Exception
	{
		String head = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n";
		String feed = head + event("a@x", "One", "20260101T000000Z") + event("b@x", "Two", "20260101T000000Z") + "END:VCALENDAR\r\n";
		Map<String, Object[]> index = index(feed);
		assertEquals(2, index.size());
		assertNotNull(index.get("a@x"));
		TagRange range = (TagRange) index.get("b@x")[1];
		// The feed is ASCII, so this char index equals the byte offset of the second BEGIN:VEVENT,
		// where b's range must start.
		assertEquals(feed.indexOf("BEGIN:VEVENT", feed.indexOf("UID:a@x")), range.getStartOffset());

		// only DTSTAMP changed: same stamp; SUMMARY changed: another stamp
		Map<String, Object[]> restamped = index(head + event("a@x", "One", "20270101T000000Z") + event("b@x", "Changed", "20260101T000000Z"));
		assertEquals(index.get("a@x")[0], restamped.get("a@x")[0]);
		assertNotEquals(index.get("b@x")[0], restamped.get("b@x")[0]);

		// one object's ranges replayed from a file, wrapped as WebCalSource does
		File file = File.createTempFile("feed", ".ics");
		Files.write(file.toPath(), feed.getBytes(StandardCharsets.UTF_8));
		List<TagRange> ranges = new ArrayList<>();
		ranges.add(range);
		try (RandomAccessFile in = new RandomAccessFile(file, "r");
			RangeInputStream stream = new RangeInputStream(ranges, in))
		{
			// The range's offsets come from the in-memory scan and fit the file because it holds
			// the same bytes. The stream yields the intro, then b's event, then the outro.
			stream.setIntro("BEGIN:VCALENDAR\r\n".getBytes()).setOutro("END:VCALENDAR\r\n".getBytes());
			assertEquals("BEGIN:VCALENDAR\r\n" + event("b@x", "Two", "20260101T000000Z") + "END:VCALENDAR\r\n",
				new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
