/*
 * Checked exception whose only constructor takes a message and a cause, so both are always passed.
 */
package app.icalendar.adapter;

/**
 * Thrown when an event's RRULE is not valid and broken events are to be reported.
 */
public class RecurrenceParseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public RecurrenceParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
