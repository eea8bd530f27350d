/*
 * Checked exception that holds only a message; any method raising it must declare it or catch it.
 */
package dav.errors;

/**
 * Thrown when a client in read-only mode is asked to run a request with a body.
 */
public class ReadOnlyException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ReadOnlyException(String message)
	{
		super(message);
	}
}
