/*
 * Maps journal property names to entity classes for a VJOURNAL component. A static table filled
 * once at class initialization answers getEntityClass, which the parent uses while reading, and
 * throws CalendarParseException for names it lacks. appendLines wraps the parent's output in
 * BEGIN:VJOURNAL and END:VJOURNAL, and registerComponent ties the VJOURNAL name to this class in
 * ComponentFactory.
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

public class VJournal extends CalendarComponent
{

	/**
	 * Keyed by exact, case-sensitive property name; registering a descriptor whose name is already
	 * present replaces it.
	 */
	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();

	/**
	 * Runs after the map above is created, because static initializers run in text order. Unlike
	 * VEvent, it registers no nested component and has no LOCATION, GEO, DTEND or DURATION
	 * entries, so those names are rejected inside a journal.
	 */
	static
	{
		register(new EntityDescriptor(TextEntity.class, "CLASS", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "CREATED", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "DESCRIPTION", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTART", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "ORGANIZER", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "DTSTAMP", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SEQUENCE", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "STATUS", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "SUMMARY", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "UID", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "URL", 0, 1));
		register(new EntityDescriptor(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		// The repeatable entries here pass 1 as the third argument, where VEvent passes 0 for the
		// same names.
		register(new EntityDescriptor(TextEntity.class, "ATTACH", 1, -1));
		register(new EntityDescriptor(TextEntity.class, "ATTENDEE", 1, -1));
		register(new EntityDescriptor(TextEntity.class, "CATEGORIES", 1, -1));
		register(new EntityDescriptor(TextEntity.class, "COMMENT", 1, -1));
		register(new EntityDescriptor(TextEntity.class, "CONTACT", 1, -1));
		register(new EntityDescriptor(DateTimeListEntity.class, "EXDATE", 1, -1));
		register(new EntityDescriptor(TextEntity.class, "RSTATUS", 1, -1));
		register(new EntityDescriptor(TextEntity.class, "RELATED", 1, -1));
		register(new EntityDescriptor(DateTimeListEntity.class, "RDATE", 1, -1));
		register(new EntityDescriptor(UnescapedTextEntity.class, "RRULE", 1, -1));
	}


	public VJournal(Integer flags) throws IOException, ICalendarParseException, CalendarParseException
	{
		super(flags);
	}


	public VJournal(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException
	{
		return findDescriptor(name).entityClass;
	}


	/**
	 * Public and static, so other code can add or override names for every VJournal after class
	 * initialization.
	 */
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
		// BEGIN goes before the parent's lines and END after them; the list passed in is filled
		// and returned.
		raw.add("BEGIN:VJOURNAL");
		super.appendLines(raw);
		raw.add("END:VJOURNAL");
		return raw;
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("VJOURNAL", VJournal.class);
	}
}
