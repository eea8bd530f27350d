/*
 * Multi-time view of a CalendarSource, which returns its times as a List of
 * android.text.format.Time values.
 */
package app.source.info;

import java.util.List;

import android.text.format.Time;

import app.source.CalendarSource;

/**
 * A list of times of an event, such as its EXDATEs or RDATEs.
 */
public interface TimeListEntity extends CalendarSource
{
	public List<Time> getTimes();
}
