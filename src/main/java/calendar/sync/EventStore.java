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
	public EventWriter getWriter(long contactId);

	/**
	 * Returns a writer for an entry found by its sync id instead of a row id.
	 */
	public EventWriter getWriterBySyncId(String vuid);

	/**
	 * Query the entry with the given id for a Cursor Listener
	 */
	public boolean queryById(long id, CursorListener callback);

	/**
	 * Query a VUID for a Cursor Listener
	 */
	public boolean queryBySyncId(String vuid, CursorListener callback);

	public AlarmOperation getBatch(long id, BatchOperations bo);

	public AttendeeOperation getEntity(long id, BatchOperations bo);


	public void registerChangeListener(long timeout, EventChangeListener listener);


	public void registerListener(long timeout, EventLoadListener callback);


	/**
	 * Reports whether an entry with this sync id exists.
	 */
	public boolean hasSyncId(String id);
}
