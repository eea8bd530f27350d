package calendar.sync;

/**
 * Receives an event's rows (see {@link CursorListener}).
 */
public interface EventSyncListener extends CursorListener
{
}
