/*
 * Checked exception with a message only; subclasses such as NoDataException narrow the reason.
 */
package app.tree.walk;

/**
 * Thrown when one entity cannot be synchronized. The {@link Synchronizer} skips that entity and goes on with the others.
 */
public class EntityException extends Exception
{
	public EntityException(String message)
	{
		super(message);
	}
}
