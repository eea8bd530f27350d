/*
 * Checked exception that carries just a message; it has no constructor taking a cause.
 */
package exceptions;

/**
 * Thrown when a property or parameter that is needed is missing.
 */
public class MissingPropertyException extends Exception
{
	private static final long serialVersionUID = 1L;


	public MissingPropertyException(String message)
	{
		super(message);
	}
}
