/*
 * Maps free/busy property names to entity classes for a VFREEBUSY component, while the parent
 * class does the reading and writes the lines between BEGIN:VFREEBUSY and END:VFREEBUSY.
 * registerComponent ties the VFREEBUSY name to this class in ComponentFactory.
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

public class VFreebusy extends CalendarComponent
{

	/**
	 * Read by findDescriptor, which throws CalendarParseException for any name not in this map.
	 */
	private final static Map<String, EntityDescriptor> descriptors = new HashMap<String, EntityDescriptor>();


	public VFreebusy(Integer flags) throws IOException, ICalendarParseException, CalendarParseException
	{
		super(flags);
	}


	public VFreebusy(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super(reader, flags);
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException
	{
		return findDescriptor(name).entityClass;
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
		// BEGIN goes before the parent's lines and END after them; the list passed in is the one
		// returned.
		raw.add("BEGIN:VFREEBUSY");
		super.appendLines(raw);
		raw.add("END:VFREEBUSY");
		return raw;
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("VFREEBUSY", VFreebusy.class);
	}
}
