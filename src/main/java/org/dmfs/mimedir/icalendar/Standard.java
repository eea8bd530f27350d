/*
 * Parses and writes one time zone rule of a VTIMEZONE. A static table maps each allowed property
 * name to the entity class that getEntityClass returns, and names missing from it raise
 * CalendarParseException. The accessors read DTSTART, TZOFFSETTO and RRULE from the parsed
 * properties. appendLines wraps the inherited output in BEGIN and END lines named by
 * componentName.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;
import mail.mime.Property;

import encoding.ContentLineException;
import exceptions.CalendarParseException;
import exceptions.ICalendarParseException;

/**
 * The STANDARD rule of a VTIMEZONE: its start, offset and recurrence. {@link Daylight} uses the same table under its own name.
 */
public class Standard extends CalendarComponent
{

	/**
	 * Static and shared by Standard and Daylight, so an entry added through register applies to
	 * both kinds of rule from then on.
	 */
	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();

	static
	{
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTART", 1, 1));
		register(new EntityDescriptor(TextEntity.class, "TZOFFSETFROM", 1, 1));
		register(new EntityDescriptor(TextEntity.class, "TZOFFSETTO", 1, 1));
		register(new EntityDescriptor(UnescapedTextEntity.class, "RRULE", 0, 1));
		register(new EntityDescriptor(DateTimeListEntity.class, "RDATE", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "TZNAME", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "COMMENT", 0, -1));
	}

	/**
	 * Either STANDARD or DAYLIGHT; it is used only for the BEGIN and END lines.
	 */
	private final String componentName;


	public Standard(Integer flags)
	{
		this("STANDARD", flags);
	}


	public Standard(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		this("STANDARD", reader, flags);
	}


	protected Standard(String componentName, Integer flags)
	{
		super(flags);
		this.componentName = componentName;
	}


	protected Standard(String componentName, HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
		this.componentName = componentName;
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException
	{
		EntityDescriptor descriptor = descriptors.get(name);
		if (descriptor == null)
		{
			throw new CalendarParseException("\"" + name + "\" not applicable for current profile");
		}
		return descriptor.entityClass;
	}


	public static void register(EntityDescriptor descriptor)
	{
		descriptors.put(descriptor.name, descriptor);
	}


	/**
	 * @return the offset to UTC in milliseconds that the rule sets (TZOFFSETTO, e.g. "+0200" or "-013000").
	 */
	public long getOffset() throws ContentLineException
	{
		String offset = ((TextEntity) getProperty("TZOFFSETTO")).getValue().trim();
		// The first character is the sign, so the digits start at index 1. "+0200" gives 2*3600 +
		// 0 = 7200 seconds, returned as 7200000. "-013000" gives 3600 + 1800, plus 0 for the
		// seconds part, which makes 5400 seconds, returned as -5400000.
		long seconds = Integer.parseInt(offset.substring(1, 3)) * 3600 + Integer.parseInt(offset.substring(3, 5)) * 60;
		if (offset.length() >= 7)
		{
			seconds += Integer.parseInt(offset.substring(5, 7));
		}
		return (offset.startsWith("-") ? -seconds : seconds) * 1000;
	}


	/**
	 * @return the start of the rule (DTSTART) or <code>null</code>.
	 */
	public Time getStartTime()
	{
		Property start = getProperty("DTSTART");
		return start == null ? null : ((DateTimeEntity) start).getValue();
	}


	/**
	 * @return the RRULE value or <code>null</code>.
	 */
	public String getRecurrenceRule() throws ContentLineException
	{
		Property rule = getProperty("RRULE");
		return rule == null ? null : ((TextEntity) rule).getValue();
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> raw)
	{
		raw.add("BEGIN:" + componentName);
		// The inherited lines are added after BEGIN and before END, so this order must stay.
		super.appendLines(raw);
		raw.add("END:" + componentName);
		return raw;
	}


	public static void registerComponent()
	{
		// Registers only STANDARD; Daylight registers its own name.
		ComponentFactory.addComponent("STANDARD", Standard.class);
	}
}
