/*
 * Declares a single callback that receives a client of type T to configure.
 */
package app.auth;

/**
 * Configures a client before it runs requests.
 * 
 * @param <T>
 *            The type of the client.
 */
public interface ClientCallback<T>
{
	public void configure(T client);
}
