/*
 * Checked exception for filters, built either with a message alone or with a message and its
 * underlying cause.
 */
package app.stream.filter;

/**
 * Thrown when a filter can not process its input.
 */
public class FilterException extends Exception
{
	private static final long serialVersionUID = 1L;


	public FilterException(String message)
	{
		super(message);
	}


	public FilterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
