/*
 * Builds and reads date and date-time properties. The constructors turn an Android Time into a
 * line value plus a VALUE or TZID parameter. toTime parses a value back into a TimeWithZone and is
 * also used by DateTimeListEntity.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import encoding.StringUtils;
import timezone.TimeWithZone;
import timezone.TimezoneMapper;

/**
 * A DATE or DATE-TIME property: UTC ("...Z"), with a TZID parameter, floating (the device's zone) or a DATE (all-day, UTC).
 */
public class DateTimeEntity extends VCalendarEntity
{
	/**
	 * @param value
	 *            the value as on a content line, e.g. "20240101T120000Z".
	 */
	public DateTimeEntity(String group, String name, String value)
	{
		super(group, name, value);
	}


	/**
	 * Takes an all-day time as DATE, a UTC time as "...Z" and any other time with its zone as TZID.
	 */
	public DateTimeEntity(String group, String name, Time time)
	{
		super(group, name, time.format2445());
		if (time.allDay)
		{
			setParameter("VALUE", "DATE");
		}
		else if (!Time.TIMEZONE_UTC.equals(time.timezone))
		{
			setParameter("TZID", time.timezone);
		}
	}


	public DateTimeEntity(String group, String name, TimeWithZone time)
	{
		// The cast selects the Time constructor; without it, this call would resolve to this same
		// constructor.
		this(group, name, (Time) time);
	}


	/**
	 * @return the time, in the zone that the TZID maps to.
	 */
	public Time getValue()
	{
		return toTime(value, StringUtils.unquote(parameters.get("TZID")));
	}


	/**
	 * Parses a DATE or DATE-TIME; the zone is UTC for UTC times and dates, the mapped TZID if given, else the device's zone.
	 */
	static Time toTime(String value, String tzid)
	{
		String text = value.trim();
		// Eight characters mean a DATE such as "20240101", which is taken as UTC like any "...Z"
		// value. "20240101T120000" with TZID "Europe/Berlin" uses whatever zone TimezoneMapper
		// maps that name to.
		String zone = text.endsWith("Z") || text.length() == 8 ? Time.TIMEZONE_UTC : tzid != null ? TimezoneMapper.mapTimezone(tzid) : Time
			.getCurrentTimezone();
		Time time = new TimeWithZone(zone);
		time.parse(text);
		return time;
	}
}
