/*
 * Single time view of a CalendarSource, given as an android.text.format.Time.
 */
package app.source.info;

import android.text.format.Time;

import app.source.CalendarSource;

/**
 * A time value of an event, such as its start or end.
 */
public interface TimeEntity extends CalendarSource
{
	public Time getTime();
}
