/*
 * Parses a VTIMEZONE component and, when it is read from input, feeds its offsets to
 * TimezoneMapper. The reading constructor lets the parent parse the lines, then registerTimezone
 * takes the TZID, the first STANDARD and the optional first DAYLIGHT sub-component, derives a
 * daylight flag and a hemisphere flag from a month, and adds the zone under its id. Class
 * initialization registers the Standard and Daylight sub-component types and allows the TZID
 * property.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timezone.TimezoneMapper;

import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;
import mail.mime.Property;

import exceptions.CalendarParseException;
import exceptions.ICalendarParseException;

public class VTimezone extends CalendarComponent
{

	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();
	/**
	 * Captures the digits after the first BYMONTH= in a recurrence rule.
	 */
	private final static Pattern monthPattern = Pattern.compile("BYMONTH=(\\d+)");
	static
	{
		Daylight.registerComponent();
		Standard.registerComponent();

		register(new EntityDescriptor(TextEntity.class, "TZID", 1, 1));

	}


	public VTimezone(Integer flags) throws IOException, ICalendarParseException, CalendarParseException
	{
		super(flags);
	}


	public VTimezone(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
		
		// Only this parsing constructor adds the zone to TimezoneMapper. A zone built from flags
		// alone is never registered.
		registerTimezone();
	}

	/**
	 * All errors are logged and swallowed, so a malformed zone still yields a VTimezone object,
	 * just without an entry in TimezoneMapper.
	 */
	private void registerTimezone()
	{
		try
		{
			String tzid = null;
			Iterator<Property> tzidIterator = getProperties("TZID").iterator();
			if (tzidIterator.hasNext())
			{
				tzid = ((TextEntity) tzidIterator.next()).getValue();
			}
			else
			{
				// Without a TZID the zone is still added, under an id of zero length.
				tzid ="";
			}
			
			Set<CalendarComponent> sc = getComponents(Standard.class);
			Set<CalendarComponent> dc = getComponents(Daylight.class);
			
			Iterator<CalendarComponent> i1 = sc.iterator();
			// next() throws NoSuchElementException when there is no STANDARD sub-component; the
			// outer catch then logs it and nothing is registered.
			Standard standard = (Standard) i1.next();
			
			long standardOffset = standard.getOffset();
			Time standardTime = standard.getStartTime();
			String rrule = standard.getRecurrenceRule();
			
			long daylightOffset;
			boolean hasDst;
			if (dc != null && dc.size() > 0)
			{
				Iterator<CalendarComponent> i2 = dc.iterator();
				Daylight daylight = (Daylight) i2.next();
				
				daylightOffset = daylight.getOffset();
				// Daylight saving counts only when the offsets differ; a DAYLIGHT block with the
				// same offset as STANDARD gives hasDst false.
				hasDst = (standardOffset != daylightOffset);
			}
			else
			{
				daylightOffset = 0;
				hasDst = false;
			}
				
			// The month defaults to the standard start time's month field; a BYMONTH value in the
			// standard RRULE overrides it.
			int month = standardTime.month;
			
			if (rrule != null)
			{
				try
				{
					Matcher match = monthPattern.matcher(rrule);
					if (match.find())
					{
						String mstr = match.group(1);
						// Example: FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU gives month 10; a digit run
						// too long for an int makes parseInt throw, and the start-time month is
						// kept.
						month = Integer.parseInt(mstr);
					}
				}
				catch (Exception e)
				{
					// on failure the month of the standard start time is used
					Log.e("org.dmfs.mimedir.icalendar.VTimezone", "exception during parsing of '" + rrule + "'", e);
				}
			}
			// Month 10 gives isSouth false; month 4 gives true.
			boolean isSouth = (month < 6);
			
			// store timezone with proper id
			TimezoneMapper.addTimezone(tzid, standardOffset, daylightOffset, hasDst, isSouth);
			
			// compatibility hack to store timezone:
			// when seeing the format returned by our default
			// timezones, ex GMT+03:00, the timezone is also
			// registered under the id without the minutes
			if ((tzid.length() == 9) && (tzid.charAt(6) == ':') && (tzid.startsWith("GMT+") || tzid.startsWith("GMT-")))
			{
				// we got an gmt offset with the correct format
				TimezoneMapper.addTimezone(tzid.substring(0, 6), standardOffset, daylightOffset, hasDst, isSouth);
			}
			
		}
		catch (Exception e)
		{
			// Catching Exception here also covers cast failures, such as a TZID entity that is not
			// a TextEntity.
			Log.e("org.dmfs.mimedir.icalendar.VTimezone", "error during Timezone evaluation ", e);
			e.printStackTrace();
		}
		
		
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException
	{
		return findDescriptor(name).entityClass;
	}


	public static void register(EntityDescriptor descriptor)
	{
		descriptors.put(descriptor.name, descriptor);
	}


	private static EntityDescriptor findDescriptor(String name) throws CalendarParseException
	{
		EntityDescriptor descriptor = descriptors.get(name);

		if (descriptor == null)
		{
			throw new CalendarParseException("\"" + name + "\" not applicable for current profile");
		}

		return descriptor;
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> raw)
	{
		raw.add("BEGIN:VTIMEZONE");
		super.appendLines(raw);
		raw.add("END:VTIMEZONE");
		return raw;
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("VTIMEZONE", VTimezone.class);
	}
}
