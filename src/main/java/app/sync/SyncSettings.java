/*
 * Builds a minimal VTIMEZONE component that holds only a TZID property. It does so only when
 * TimezoneMapper maps the id to a zone that Java's TimeZone knows.
 */
package app.sync;

import java.util.Arrays;
import java.util.TimeZone;

import mail.mime.CalendarComponent;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VTimezone;
import timezone.TimezoneMapper;

/**
 * Time zone definitions for the sync.
 */
public class SyncSettings
{
	/**
	 * @return a VTIMEZONE of the given TZID when the zone is known (a Java zone id, or an id that a feed's VTIMEZONE mapped to one), else
	 *         <code>null</code>.
	 */
	public static CalendarComponent findTimeZone(String tzid) throws Exception
	{
		// Only the mapped id is checked; the TZID property added below keeps the caller's id
		// unmapped, and an unknown zone yields null rather than an exception.
		if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(TimezoneMapper.mapTimezone(tzid)))
		{
			return null;
		}
		CalendarComponent zone = new VTimezone(29);
		zone.addProperty(new TextEntity("", "TZID", tzid));
		return zone;
	}
}
