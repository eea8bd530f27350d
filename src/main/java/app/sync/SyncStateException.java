/*
 * Checked exception carrying only a message; no constructor takes a cause.
 */
package app.sync;

/**
 * Thrown when the sides of a synchronization report states that do not fit together.
 */
public class SyncStateException extends Exception
{
	public SyncStateException(String message)
	{
		super(message);
	}
}
