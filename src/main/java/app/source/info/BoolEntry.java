/*
 * Single-flag view of a CalendarSource, read through one primitive getter.
 */
package app.source.info;

import app.source.CalendarSource;

/**
 * A boolean value of an event, such as the all-day flag.
 */
public interface BoolEntry extends CalendarSource
{
	public boolean getValue();
}
