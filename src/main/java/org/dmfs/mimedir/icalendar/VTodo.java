/*
 * Maps to-do property names to entity classes for a VTODO component. A static table filled once at
 * class initialization answers getEntityClass for the parent's reader and throws
 * CalendarParseException for unknown names. appendLines wraps the parent's output in BEGIN:VTODO
 * and END:VTODO, and registerComponent ties the VTODO name to this class in ComponentFactory.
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

public class VTodo extends CalendarComponent
{

	/**
	 * Keyed by exact property name; a second register call with the same name replaces the first.
	 */
	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();


	public VTodo(Integer flags) throws IOException, ICalendarParseException, CalendarParseException
	{
		super(flags);
	}


	public VTodo(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
	}


	/**
	 * Although placed after the constructors, this block still runs once at class initialization,
	 * and it runs after the map field above is set, because static initializers run in text order.
	 */
	static
	{
		register(new EntityDescriptor(TextEntity.class, "DESCRIPTION", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTART", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "LOCATION", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "STATUS", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SUMMARY", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "UID", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DUE", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "DURATION", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "PERCENT-COMPLETE", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "PRIORITY", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "ORGANIZER", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "CLASS", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTAMP", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "CREATED", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "COMPLETED", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SEQUENCE", 0, 1));

		// A non-standard X- name must be listed here like any other, since findDescriptor rejects
		// every name not in the map.
		register(new EntityDescriptor(TextEntity.class, "X-PINNED", 0, 1));

		register(new EntityDescriptor(DateTimeListEntity.class, "EXDATE", 0, -1));
		register(new EntityDescriptor(DateTimeListEntity.class, "RDATE", 0, -1));
		register(new EntityDescriptor(UnescapedTextEntity.class, "RRULE", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "ATTACH", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "ATTENDEE", 0, -1));
		// CATEGORIES uses TextListEntity here but TextEntity in VEvent and VJournal, so the same
		// line yields a different entity type depending on the component.
		register(new EntityDescriptor(TextListEntity.class, "CATEGORIES", 0, -1));
		register(new EntityDescriptor(TextEntity.class, "COMMENT", 0, -1));
		// Registered as RELATED-TO, so a line named RELATED, which VEvent and VJournal accept,
		// throws here.
		register(new EntityDescriptor(TextEntity.class, "RELATED-TO", 0, -1));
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
		// BEGIN goes before the parent's lines and END after them; the given list is filled and
		// returned.
		raw.add("BEGIN:VTODO");
		super.appendLines(raw);
		raw.add("END:VTODO");
		return raw;
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("VTODO", VTodo.class);
	}
}
