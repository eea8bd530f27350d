/*
 * Reuses Standard's property table and parsing but passes its own name, so appendLines writes
 * BEGIN:DAYLIGHT and END:DAYLIGHT. registerComponent maps DAYLIGHT to this class in
 * ComponentFactory.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;

import exceptions.ICalendarParseException;

/**
 * The DAYLIGHT rule of a VTIMEZONE; the same properties as {@link Standard}.
 */
public class Daylight extends Standard
{
	public Daylight(Integer flags)
	{
		super("DAYLIGHT", flags);
	}


	public Daylight(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		super("DAYLIGHT", reader, flags);
	}


	public static void registerComponent()
	{
		ComponentFactory.addComponent("DAYLIGHT", Daylight.class);
	}
}
