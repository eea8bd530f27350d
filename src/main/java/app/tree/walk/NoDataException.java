/*
 * Subtype of EntityException, so handlers of EntityException also catch it.
 */
package app.tree.walk;

/**
 * Thrown when an entity has no (readable) data, for instance a feed object that cannot be parsed.
 */
public class NoDataException extends EntityException
{
	public NoDataException(String message)
	{
		super(message);
	}
}
