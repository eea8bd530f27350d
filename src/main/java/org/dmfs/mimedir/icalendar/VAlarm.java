/*
 * Parses and writes a VALARM component. A static table maps every allowed property name to an
 * entity class. getEntityClass uses it while parsing, create uses it to build new properties by
 * reflection, and unknown names raise CalendarParseException in both. appendLines wraps the
 * inherited output in BEGIN:VALARM and END:VALARM.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;

import exceptions.CalendarParseException;
import exceptions.ICalendarParseException;

/**
 * Alarm component of an event.
 */
public class VAlarm extends CalendarComponent
{

	/**
	 * Filled by the static block; entries added later through register apply to every VAlarm.
	 */
	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();

	static
	{
		register(new EntityDescriptor(TextEntity.class, "ACTION", 1, 1));
		register(new EntityDescriptor(TextEntity.class, "TRIGGER", 1, 1));
		register(new EntityDescriptor(TextEntity.class, "DESCRIPTION", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SUMMARY", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "DURATION", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "REPEAT", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "ATTACH", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "ATTENDEE", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "X-WR-ALARMUID", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "X-APPLE-DEFAULT-ALARM", 0, 1));
	}


	public VAlarm(Integer flags)
	{
		super(flags);
	}


	public VAlarm(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException
	{
		return findDescriptor(name).entityClass;
	}


	/**
	 * Builds an entity for a registered name, like {@link VEvent#create(String, String, Object)}.
	 */
	public static VCalendarEntity create(String group, String name, Object value) throws CalendarParseException
	{
		try
		{
			// The constructor is chosen by the exact runtime class of value. A String finds the
			// (String, String, String) constructor that every registered TextEntity has. Any other
			// type throws NoSuchMethodException, which is wrapped below, and a null value fails on
			// getClass with a NullPointerException.
			return findDescriptor(name).entityClass.getConstructor(String.class, String.class, value.getClass()).newInstance(group, name, value);
		}
		catch (ReflectiveOperationException e)
		{
			// initCause returns Throwable, hence the cast back; the reflection failure stays
			// available as the cause.
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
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
		raw.add("BEGIN:VALARM");
		super.appendLines(raw);
		raw.add("END:VALARM");
		return raw;
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("VALARM", VAlarm.class);
	}
}
