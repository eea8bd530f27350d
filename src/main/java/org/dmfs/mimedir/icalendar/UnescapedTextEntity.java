/*
 * Skips TEXT escaping in both directions, so values like RRULE keep their ';' and ',' as written.
 */
package org.dmfs.mimedir.icalendar;

import encoding.ContentLineException;

/**
 * A property whose value is written and read without TEXT escaping, such as RRULE.
 */
public class UnescapedTextEntity extends TextEntity
{
	public UnescapedTextEntity(String group, String name, String value)
	{
		super(group, name, value);
		// Replaces the escaped value that super stored, so the raw text goes onto the line.
		this.value = value;
	}


	@Override
	public String getValue() throws ContentLineException
	{
		return decoded();
	}
}
