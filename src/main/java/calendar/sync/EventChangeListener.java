package calendar.sync;

import android.database.Cursor;

/**
 * Receives the attendee rows of an event (see {@link EventStore#queryAttendees(long, EventChangeListener)}).
 */
public interface EventChangeListener
{
	/**
	 * Called once for each attendee row, with the cursor on that row.
	 */
	void addAttendeeRow(Cursor attendeeCursor);
}
