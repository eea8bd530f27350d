/*
 * Holds several date or date-time values on one property line, all sharing a single VALUE or TZID
 * parameter. Building from times converts each one to the first time's zone. Reading splits the
 * value at commas and parses each piece with DateTimeEntity.toTime. formatDates and parseDates do
 * the same for a "[TZID;]values" text, where the zone is a prefix instead of a parameter.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import encoding.StringUtils;

/**
 * A property with a comma separated list of DATE or DATE-TIME values, such as EXDATE and RDATE.
 */
public class DateTimeListEntity extends VCalendarEntity
{
	/**
	 * @param value
	 *            the values as on a content line, e.g. "20240101T120000Z,20240108T120000Z".
	 */
	public DateTimeListEntity(String group, String name, String value)
	{
		super(group, name, value);
	}


	/**
	 * Takes the times in the zone of the first one: all-day as DATE, UTC as "...Z", else with TZID.
	 */
	public DateTimeListEntity(String group, String name, ArrayList<Time> times)
	{
		super(group, name, "");
		// Needs at least one time, since get(0) throws on an empty list. The first entry alone
		// decides the zone for all values and whether VALUE=DATE is set.
		Time first = times.get(0);
		List<String> values = new ArrayList<String>();
		for (Time time : times)
		{
			values.add(format(time, first.timezone));
		}
		value = TextUtils.join(",", values);
		if (first.allDay)
		{
			setParameter("VALUE", "DATE");
		}
		else if (!Time.TIMEZONE_UTC.equals(first.timezone))
		{
			setParameter("TZID", first.timezone);
		}
	}


	/**
	 * @return the times, in the zone that the TZID maps to.
	 */
	public List<Time> getValue()
	{
		return toTimes(value, StringUtils.unquote(parameters.get("TZID")));
	}


	/**
	 * All-day times keep their date as it is. Other times are shifted on a copy, so the caller's
	 * Time stays unchanged; for example, a January time of 100000Z formatted for Europe/Berlin
	 * becomes 110000.
	 */
	private static String format(Time time, String timezone)
	{
		if (time.allDay)
		{
			return time.format2445();
		}
		Time copy = new Time(time);
		copy.switchTimezone(timezone);
		return copy.format2445();
	}


	private static List<Time> toTimes(String values, String tzid)
	{
		List<Time> result = new ArrayList<Time>();
		for (String value : values.split(","))
		{
			// Blank pieces are skipped, so a value like "a,,b" yields two times.
			if (value.trim().length() > 0)
			{
				result.add(DateTimeEntity.toTime(value, tzid));
			}
		}
		return result;
	}


	/**
	 * Formats times as Android's calendar stores rdate and exdate: comma separated, in the given zone, with "TZID;" in front unless the zone is UTC.
	 *
	 * @return the text or <code>null</code> for no times.
	 */
	public static String formatDates(List<Time> times, String timezone)
	{
		if (times == null || times.isEmpty())
		{
			return null;
		}
		List<String> values = new ArrayList<String>();
		for (Time time : times)
		{
			values.add(format(time, timezone));
		}
		return (Time.TIMEZONE_UTC.equals(timezone) ? "" : timezone + ";") + TextUtils.join(",", values);
	}


	/**
	 * Parses an rdate or exdate text of Android's calendar ("[TZID;]value,value"); values without zone are taken in the given one.
	 *
	 * @return the times, empty for <code>null</code> or empty text.
	 */
	public static List<Time> parseDates(String text, String timezone)
	{
		if (TextUtils.isEmpty(text))
		{
			return new ArrayList<Time>();
		}
		int semicolon = text.indexOf(';');
		// Only the first ';' separates the zone from the values, and a zone given in the text
		// replaces the timezone argument.
		return semicolon < 0 ? toTimes(text, timezone) : toTimes(text.substring(semicolon + 1), text.substring(0, semicolon));
	}
}
