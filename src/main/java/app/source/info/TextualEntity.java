/*
 * Single String-valued view of a CalendarSource, read through getValue.
 */
package app.source.info;

import app.source.CalendarSource;

/**
 * A text value of an event, such as its title or recurrence rule.
 */
public interface TextualEntity extends CalendarSource
{
	public String getValue();
}
