/*
 * Checked exception carrying only a message, with no cause constructor.
 */
package authscheme;

/**
 * Thrown when an auth token type names no known auth scheme.
 */
public class AuthSchemeException extends Exception
{
	public AuthSchemeException(String message)
	{
		super(message);
	}
}
