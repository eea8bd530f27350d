/*
 * Message-only checked exception with a fixed serialVersionUID of 1.
 */
package exceptions;

/**
 * Thrown when a value does not follow its syntax.
 */
public class SyntaxException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SyntaxException(String message)
	{
		super(message);
	}
}
