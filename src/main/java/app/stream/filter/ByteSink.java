package app.stream.filter;

/**
 * A minimal byte sink interface for pumped streams. ByteSinks receive bytes via {@link #accept(byte)} until
 * {@link #finish()} is called when the pump reaches the end of its stream. {@link #accept(byte)} returns a boolean value which
 * indicates if this sink has output that can be forwarded.
 */
public abstract class ByteSink
{
    /**
     * Called once by the pump after the input reaches end of stream, before enabled chain filters
     * are forwarded for the last time.
     */
    protected abstract void finish() throws FilterException;


    /**
     * Accept the given byte.
     * 
     * @param b
     *            The data byte.
     * @return {@code true} if this sink is enabled and its output can be forwarded to the next sink in the chain.
     * @throws FilterException
     */
    protected abstract boolean accept(byte b) throws FilterException;
}
