/*
 * Message-only checked exception; ComponentFactory also attaches a reflection failure to it as the
 * cause through initCause.
 */
package exceptions;

/**
 * Thrown when a calendar entity or component can not be built, e.g. for a property name a component does not know.
 */
public class CalendarParseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public CalendarParseException(String message)
	{
		super(message);
	}
}
