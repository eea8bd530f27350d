/*
 * Alarm view of a CalendarSource, giving the method and minutes as ints.
 */
package app.source.info;

import app.source.CalendarSource;

/**
 * An alarm of an event: its method and the minutes before the event.
 */
public interface AlarmEntry extends CalendarSource
{
	public int getMethod();

	public int getMinutes();
}
