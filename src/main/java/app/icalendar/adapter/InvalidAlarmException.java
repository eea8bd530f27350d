/*
 * Checked exception with no message or cause; only the implicit constructor exists.
 */
package app.icalendar.adapter;

/**
 * Thrown by an alarm entry that can not be loaded; declared by {@link SyncAlarm}'s parsing constructor.
 */
public class InvalidAlarmException extends Exception
{
	private static final long serialVersionUID = 1L;
}
