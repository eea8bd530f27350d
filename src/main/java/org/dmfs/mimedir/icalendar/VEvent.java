/*
 * Maps event property names to the entity classes that hold them, so each property line of a
 * parsed or built VEVENT becomes the right type. A static table, filled once when the class
 * initializes, backs both getEntityClass, which the parent calls while reading, and the static
 * create factory, which builds an entity by reflection. appendLines wraps the parent's output in
 * BEGIN:VEVENT and END:VEVENT, and registerComponent ties the VEVENT name to this class in
 * ComponentFactory.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;

import exceptions.CalendarParseException;
import exceptions.ICalendarParseException;

public class VEvent extends CalendarComponent
{

	/**
	 * Keyed by exact property name and shared by all VEvent instances; it is filled only through
	 * register, so registering an existing name again replaces the earlier descriptor.
	 */
	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();

	/**
	 * Static initializers run in text order, so the map above already exists when these register
	 * calls run; if this block came before the field, register would meet a null map.
	 */
	static
	{
		// VAlarm's registration runs as part of VEvent class initialization, before any VEvent
		// property is registered.
		VAlarm.registerComponent();

		register(new EntityDescriptor(TextEntity.class, "CLASS", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "CREATED", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "DESCRIPTION", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTART", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "GEO", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "LOCATION", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "ORGANIZER", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "PRIORITY", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTAMP", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SEQUENCE", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "STATUS", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SUMMARY", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "TRANSP", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "UID", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "URL", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTEND", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "DURATION", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "ATTACH", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "ATTENDEE", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "CATEGORIES", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "COMMENT", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "CONTACT", 0, -1));
		// EXDATE and RDATE use the list type, while RRULE and EXRULE use UnescapedTextEntity;
		// changing a class here changes what getEntityClass and create hand out for that name in
		// every event.
		register(new EntityDescriptor(DateTimeListEntity.class, "EXDATE", 0, -1));
		register(new EntityDescriptor(UnescapedTextEntity.class, "EXRULE", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "RSTATUS", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "RELATED", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "RESOURCES", 0, -1));
		register(new EntityDescriptor(DateTimeListEntity.class, "RDATE", 0, -1));
		register(new EntityDescriptor(UnescapedTextEntity.class, "RRULE", 0, -1));

	}


	public VEvent(Integer flags) throws IOException, ICalendarParseException, CalendarParseException
	{
		super(flags);
	}


	public VEvent(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException
	{
		return findDescriptor(name).entityClass;
	}


	/**
	 * Calls the public constructor taking (String, String, X), where X is the exact runtime class
	 * of value, so a value whose class is only a subclass of the declared parameter type finds no
	 * constructor. value must be non-null, because value.getClass() would throw a
	 * NullPointerException that is not caught here.
	 */
	public static VCalendarEntity create(String group, String name, Object value) throws CalendarParseException
	{
		EntityDescriptor descriptor = findDescriptor(name);

		// Each reflection failure is printed and rethrown as CalendarParseException with the
		// original as cause, so callers handle one checked type; an exception from the constructor
		// itself arrives as InvocationTargetException.
		try
		{
			return descriptor.entityClass.getConstructor(String.class, String.class, value.getClass()).newInstance(group, name, value);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}


	public static void register(EntityDescriptor descriptor)
	{
		descriptors.put(descriptor.name, descriptor);
	}


	private static EntityDescriptor findDescriptor(String name) throws CalendarParseException
	{
		// The HashMap lookup is case-sensitive, so "dtstart" does not match "DTSTART"; a null name
		// is also a miss and throws below.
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
		// BEGIN must go in before the parent's lines and END after them; the same list is filled
		// and returned, so calls can be chained.
		raw.add("BEGIN:VEVENT");
		super.appendLines(raw);
		raw.add("END:VEVENT");
		return raw;
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("VEVENT", VEvent.class);
	}
}
