/*
 * Message-only checked exception; the component readers attach reflection or constructor failures
 * to it with initCause.
 */
package exceptions;

/**
 * Thrown when iCalendar text can not be parsed, e.g. a malformed content line or a missing END.
 */
public class ICalendarParseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ICalendarParseException(String message)
	{
		super(message);
	}
}
