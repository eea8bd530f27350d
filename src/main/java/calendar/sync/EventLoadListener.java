package calendar.sync;

import android.database.Cursor;

/**
 * Receives the reminder rows of an event (see {@link EventStore#queryReminders(long, EventLoadListener)}).
 */
public interface EventLoadListener
{
	/**
	 * Called once for each reminder row, with the cursor on that row.
	 */
	void addReminderRow(Cursor reminderCursor);
}
