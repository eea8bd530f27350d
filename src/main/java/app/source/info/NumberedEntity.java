/*
 * Single int-valued view of a CalendarSource, read through getValue.
 */
package app.source.info;

import app.source.CalendarSource;

/**
 * A number value of an event, such as its status or privacy.
 */
public interface NumberedEntity extends CalendarSource
{
	public int getValue();
}
