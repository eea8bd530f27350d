/*
 * Parses and writes the root VCALENDAR component. Initializing the class registers the nested
 * component types with ComponentFactory and fills the property table that getEntityClass consults;
 * unknown property names raise CalendarParseException. The etag is held alongside the parsed data,
 * and appendLines never writes it.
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
 * Calendar component, the root of iCalendar data. It carries the stamp (etag) of the resource it was loaded from.
 */
public class VCalendar extends CalendarComponent
{

	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();

	/**
	 * Runs once, when the class is first initialized. Calling registerComponent triggers it, so
	 * the nested components are always registered before VCALENDAR itself.
	 */
	static
	{
		// the components a calendar holds
		VEvent.registerComponent();
		VTodo.registerComponent();
		VJournal.registerComponent();
		VFreebusy.registerComponent();
		VTimezone.registerComponent();

		register(new EntityDescriptor(TextEntity.class, "VERSION", 1, 1));
		register(new EntityDescriptor(TextEntity.class, "PRODID", 1, 1));
		register(new EntityDescriptor(TextEntity.class, "CALSCALE", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "METHOD", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "X-WR-CALNAME", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "X-WR-CALDESC", 0, 1));
		register(new EntityDescriptor(TextEntity.class, "X-WR-TIMEZONE", 0, 1));
	}

	/**
	 * Null until setEtag is called; it travels with the object, not in its lines.
	 */
	private String etag;


	public VCalendar(Integer flags)
	{
		super(flags);
	}


	public VCalendar(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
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


	/**
	 * Turns a missing entry into a CalendarParseException instead of handing back a null entity
	 * class.
	 */
	private static EntityDescriptor findDescriptor(String name) throws CalendarParseException
	{
		EntityDescriptor descriptor = descriptors.get(name);

		if (descriptor == null)
		{
			throw new CalendarParseException("\"" + name + "\" not applicable for current profile");
		}

		return descriptor;
	}


	public String getEtag()
	{
		return etag;
	}


	public void setEtag(String etag)
	{
		this.etag = etag;
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> raw)
	{
		raw.add("BEGIN:VCALENDAR");
		super.appendLines(raw);
		raw.add("END:VCALENDAR");
		return raw;
	}


	/**
	 * Registers VCALENDAR; loading this class registers the components it holds.
	 */
	public static void registerComponent()
	{
		ComponentFactory.addComponent("VCALENDAR", VCalendar.class);
	}
}
