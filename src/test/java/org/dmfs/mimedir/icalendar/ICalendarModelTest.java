/*
 * Parses a fixed iCalendar text through ComponentFactory and checks the VCalendar model built from
 * it. The checks cover unescaped and unfolded text, a quoted-printable value, times resolved
 * through the feed's VTIMEZONE, recurrence and exception dates, parameters, a dropped X- property
 * and a nested alarm. A second test writes the edited model back as lines, parses them again and
 * expects identical output. Further tests set the strict and lax recurrence-rule parsers side by
 * side and expect a malformed line to throw. VCalendar.registerComponent runs once before every
 * parse in the class.
 */
package org.dmfs.mimedir.icalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import compat.Duration;
import exceptions.ICalendarParseException;
import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;
import timezone.TimeWithZone;

@RunWith(RobolectricTestRunner.class)
public class ICalendarModelTest
{
	/**
	 * The zone is +0100 in winter and +0200 from the last Sunday in March to the last Sunday in
	 * October. The first event has an escaped comma and a DESCRIPTION folded onto a space-led
	 * line. It also has a quoted CN containing a comma, a weekly rule with one excluded date, an
	 * X- property and a 15-minute alarm. The second event is all-day.
	 */
	private final static String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
		+ "BEGIN:VTIMEZONE\r\nTZID:W. Europe Standard Time\r\n"
		+ "BEGIN:STANDARD\r\nDTSTART:16011028T030000\r\nRRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=10\r\nTZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\n"
		+ "BEGIN:DAYLIGHT\r\nDTSTART:16010325T020000\r\nRRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=3\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nEND:DAYLIGHT\r\n"
		+ "END:VTIMEZONE\r\n"
		+ "BEGIN:VEVENT\r\nUID:event-1\r\nSUMMARY:Meeting\\, weekly\r\n"
		+ "DESCRIPTION:first line\\nsecond line that is fol\r\n ded across two lines\r\n"
		+ "LOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9\r\n"
		+ "DTSTART;TZID=\"W. Europe Standard Time\":20240610T090000\r\n"
		+ "RRULE:FREQ=WEEKLY;BYDAY=MO\r\nEXDATE;TZID=\"W. Europe Standard Time\":20240617T090000\r\n"
		+ "ATTENDEE;CN=\"Doe, Jane\";PARTSTAT=ACCEPTED:mailto:jane@example.com\r\n"
		+ "X-MS-OLK-SENDER:ignored\r\n"
		+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n"
		+ "END:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:event-2\r\nSUMMARY:Holiday\r\nDTSTART;VALUE=DATE:20240704\r\nEND:VEVENT\r\n"
		+ "END:VCALENDAR\r\n";


	@BeforeClass
	public static void register()
	{
		VCalendar.registerComponent();
	}


	/**
	 * Encodes the text as UTF-8, reads it through a HeaderLineReader and casts the built component
	 * to VCalendar; the numeric arguments are passed as they stand.
	 */
	private static VCalendar parse(String text) throws Exception
	{
		return (VCalendar) ComponentFactory.createComponent(new HeaderLineReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8",
			29), 93);
	}


	/**
	 * Epoch milliseconds of a UTC date-time string such as 20240610T070000Z, used as the expected
	 * value for times read from the feed.
	 */
	private static long utc(String dateTime)
	{
		Time time = new Time(Time.TIMEZONE_UTC);
		time.parse(dateTime);
		return time.toMillis(false);
	}


	/**
	 * An absent property gives null, so this throws NullPointerException; a property held in
	 * another entity type throws ClassCastException.
	 */
	private static String text(CalendarComponent component, String name) throws Exception
	{
		return ((TextEntity) component.getProperty(name)).getValue();
	}


	@Test
	public void parsesEventsOfAFeed() throws Exception
	{
		// Copied into a list so events can be taken by index; the test expects feed order, event-1
		// first.
		List<CalendarComponent> events = new ArrayList<CalendarComponent>(parse(FEED).getComponents(VEvent.class));
		assertEquals(2, events.size());

		VEvent meeting = (VEvent) events.get(0);
		assertEquals("Meeting, weekly", text(meeting, "SUMMARY"));
		// The \n escape becomes a newline, and the fold's leading space is dropped when the two
		// lines are joined.
		assertEquals("first line\nsecond line that is folded across two lines", text(meeting, "DESCRIPTION"));
		assertEquals("Café", text(meeting, "LOCATION"));
		// the TZID of the VTIMEZONE maps to a zone with its offsets: 09:00 at +0200 in June
		Time start = ((DateTimeEntity) meeting.getProperty("DTSTART")).getValue();
		assertFalse(start.allDay);
		assertEquals(utc("20240610T070000Z"), start.toMillis(false));
		assertEquals("FREQ=WEEKLY;BYDAY=MO", text(meeting, "RRULE"));
		List<Time> exdates = ((DateTimeListEntity) meeting.getProperty("EXDATE")).getValue();
		assertEquals(1, exdates.size());
		// 17 June is also in summer time, so the excluded 09:00 instance is 07:00 UTC, like the
		// start.
		assertEquals(utc("20240617T070000Z"), exdates.get(0).toMillis(false));
		TextEntity attendee = (TextEntity) meeting.getProperties("ATTENDEE").get(0);
		assertEquals("mailto:jane@example.com", attendee.getValue());
		assertEquals("Doe, Jane", attendee.getParameter("CN"));
		assertEquals("ACCEPTED", attendee.getParameter("PARTSTAT"));
		assertNull(attendee.getParameter("EMAIL"));
		// the X- property is skipped
		assertNull(meeting.getProperty("X-MS-OLK-SENDER"));
		// Eight: UID, SUMMARY, DESCRIPTION, LOCATION, DTSTART, RRULE, EXDATE and ATTENDEE; the X-
		// property is dropped and the VALARM is a component, not a property.
		assertEquals(8, meeting.getProperties().size());

		VAlarm alarm = (VAlarm) meeting.getComponents(VAlarm.class).iterator().next();
		assertEquals("DISPLAY", text(alarm, "ACTION"));
		Duration trigger = new Duration();
		trigger.parse(text(alarm, "TRIGGER"));
		// TRIGGER stays text; Duration turns -PT15M into -15 × 60000 = -900000 ms.
		assertEquals(-15 * 60000, trigger.toMillis());

		Time holiday = ((DateTimeEntity) events.get(1).getProperty("DTSTART")).getValue();
		assertTrue(holiday.allDay);
		// A VALUE=DATE start is all-day and set in UTC, so 4 July begins at 00:00Z and not at
		// local midnight.
		assertEquals(Time.TIMEZONE_UTC, holiday.timezone);
		assertEquals(utc("20240704T000000Z"), holiday.toMillis(false));
	}


	@Test
	public void writtenLinesParseToTheSameModel() throws Exception
	{
		VCalendar calendar = parse(FEED);
		VEvent holiday = (VEvent) new ArrayList<CalendarComponent>(calendar.getComponents(VEvent.class)).get(1);
		// The new SUMMARY needs escaping for its semicolon, comma, newline and backslash, and the
		// CN below holds a colon and a semicolon.
		holiday.setProperty(VEvent.create("", "SUMMARY", "Holiday; with, commas\nand \\ lines"));
		// 12:00 in Berlin on 5 July is at +0200, so the re-read DTEND is 10:00 UTC.
		Time end = new TimeWithZone("Europe/Berlin");
		end.parse("20240705T120000");
		holiday.addProperty(VEvent.create("", "DTEND", end));
		VCalendarEntity attendee = VEvent.create("", "ATTENDEE", "mailto:joe@example.com");
		attendee.setParameter("CN", "Joe: the; first");
		holiday.addProperty(attendee);

		List<String> lines = calendar.appendLines(new ArrayList<String>());
		// Joined with CRLF between lines but none after the last one, so the re-parse also covers
		// a final line without a line end.
		VCalendar again = parse(TextUtils.join("\r\n", lines));
		assertEquals(lines, again.appendLines(new ArrayList<String>()));

		VEvent holidayAgain = (VEvent) new ArrayList<CalendarComponent>(again.getComponents(VEvent.class)).get(1);
		assertEquals("Holiday; with, commas\nand \\ lines", text(holidayAgain, "SUMMARY"));
		assertEquals(utc("20240705T100000Z"), ((DateTimeEntity) holidayAgain.getProperty("DTEND")).getValue().toMillis(false));
		assertEquals("Joe: the; first", ((TextEntity) holidayAgain.getProperty("ATTENDEE")).getParameter("CN"));
	}


	@Test
	public void strictModeRejectsWhatLaxModeKeeps() throws Exception
	{
		// Lower-case names, a + on the BYDAY ordinal, a leading zero in COUNT, an X- part and a
		// trailing semicolon. Lax mode upper-cases the rule, drops the X- part and writes COUNT=5
		// and BYDAY=1MO.
		String rule = "freq=weekly;byday=+1mo;count=05;x-name=1;";
		try
		{
			new RecurrenceRule(rule, RecurrenceRule.RfcMode.RFC5545_STRICT);
			fail("strict mode accepted " + rule);
		}
		catch (InvalidRecurrenceRuleException e)
		{
			// expected
		}
		assertEquals("FREQ=WEEKLY;COUNT=5;BYDAY=1MO", new RecurrenceRule(rule, RecurrenceRule.RfcMode.RFC2445_LAX).toString());
		// A negative ordinal passes strict mode and is written back unchanged.
		assertEquals("FREQ=MONTHLY;BYDAY=-1FR", new RecurrenceRule("FREQ=MONTHLY;BYDAY=-1FR", RecurrenceRule.RfcMode.RFC5545_STRICT).toString());
	}


	@Test(expected = ICalendarParseException.class)
	public void rejectsAMalformedContentLine() throws Exception
	{
		// SUMMARY Meeting has no colon between name and value.
		parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
	}
}
