/*
 * Checked, message-only exception in the encoding package; it never sets a cause.
 */
package encoding;

/**
 * Thrown when a content line can not be decoded.
 */
public class ContentLineException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ContentLineException(String message)
	{
		super(message);
	}
}
