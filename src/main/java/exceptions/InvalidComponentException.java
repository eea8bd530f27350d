/*
 * Checked exception with a message only; no constructor takes a cause.
 */
package exceptions;

/**
 * Thrown when a calendar component is not valid.
 */
public class InvalidComponentException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidComponentException(String message)
	{
		super(message);
	}
}
