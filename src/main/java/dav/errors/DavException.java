/*
 * Checked exception that carries only a caller-supplied message.
 */
package dav.errors;

public class DavException extends Exception
{
	public DavException(String message)
	{
		super(message);
	}
}
