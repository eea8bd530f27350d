package calendar.sync;

import app.batch.BatchOperations;

/**
 * Access to stored events.
 */
public interface EventStore
{


	/**
	 * Get a Writer for the entry with the given id
	 */
	public EventWriter getWriter(long eventId);

	/**
	 * Returns a writer for an entry found by its sync id instead of a row id.
	 */
	public EventWriter getWriterBySyncId(String syncId);

	/**
	 * Query the entry with the given id for a Cursor Listener
	 */
	public boolean queryById(long id, CursorListener callback);

	/**
	 * Query a sync id for a Cursor Listener
	 */
	public boolean queryBySyncId(String syncId, CursorListener callback);

	public AlarmOperation getAlarmOperation(long eventId, BatchOperations batch);

	public AttendeeOperation getAttendeeOperation(long eventId, BatchOperations batch);


	public void queryAttendees(long eventId, EventChangeListener listener);


	public void queryReminders(long eventId, EventLoadListener callback);


	/**
	 * Reports whether an entry with this sync id exists.
	 */
	public boolean hasSyncId(String id);
}
