/*
 * Resolves calendar TZIDs to zone ids the runtime recognizes, in two steps. addTimezone records,
 * for an unknown TZID, one available zone whose standard offset and daylight rules match.
 * mapTimezone later returns the TZID itself if it is known, else the recorded id, else the TZID
 * unchanged. Both methods synchronize on the class because they share mappedIds, and a mapping
 * exists only after addTimezone has run for that TZID.
 */
package timezone;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Maps the TZIDs of calendar data to time zone ids that Java and Android know. A TZID that is a known zone id maps to itself; other ids are
 * mapped to a known zone with the same offsets once a VTIMEZONE has registered them.
 */
public final class TimezoneMapper
{
	/**
	 * Built once from the runtime's ids; a TZID found here is never remapped by either method.
	 */
	private final static Set<String> knownIds = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
	private final static Map<String, String> mappedIds = new HashMap<String, String>();


	private TimezoneMapper()
	{
	}


	/**
	 * Registers a zone under a TZID by its offsets (in milliseconds). The first known zone (region/city ids first) with the same standard offset and
	 * the same daylight saving (offset and hemisphere) is taken.
	 */
	public static synchronized void addTimezone(String tzid, long standardOffset, long daylightOffset, boolean hasDst, boolean isSouth)
	{
		if (knownIds.contains(tzid))
		{
			return;
		}
		String best = null;
		// Only zones whose raw offset equals the standard offset are candidates; getAvailableIDs
		// takes the offset in milliseconds as an int, hence the cast.
		for (String id : TimeZone.getAvailableIDs((int) standardOffset))
		{
			TimeZone zone = TimeZone.getTimeZone(id);
			// With DST, a zone matches when it uses daylight time, its savings equal daylight
			// minus standard offset (7200000 minus 3600000 gives 3600000, one hour), and its
			// January state equals isSouth; without DST, only zones that never use daylight time
			// match.
			boolean sameDst = hasDst ? zone.useDaylightTime() && zone.getDSTSavings() == daylightOffset - standardOffset
					&& inDaylightTimeInJanuary(zone) == isSouth : !zone.useDaylightTime();
			// The first match is kept and is replaced only once, by the first later id containing
			// a slash when the kept one has none.
			if (sameDst && (best == null || !best.contains("/") && id.contains("/")))
			{
				best = id;
			}
		}
		// When nothing matches, no mapping is stored, so mapTimezone returns the TZID unchanged.
		if (best != null)
		{
			mappedIds.put(tzid, best);
		}
	}


	private static boolean inDaylightTimeInJanuary(TimeZone zone)
	{
		// getInstance gives the current moment in that zone; only month and day are changed, so
		// the current year and time of day stay.
		Calendar january = Calendar.getInstance(zone);
		january.set(Calendar.MONTH, Calendar.JANUARY);
		january.set(Calendar.DAY_OF_MONTH, 15);
		return zone.inDaylightTime(january.getTime());
	}


	/**
	 * @return the known zone id for the given TZID: the id itself if it is known, the zone registered for it, else the TZID unchanged.
	 */
	public static synchronized String mapTimezone(String tzid)
	{
		if (tzid == null || knownIds.contains(tzid))
		{
			return tzid;
		}
		String mapped = mappedIds.get(tzid);
		return mapped != null ? mapped : tzid;
	}
}
