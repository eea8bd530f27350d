package app.stream.filter;

/**
 * Base class for filters that pass their output on to a {@link FilterChain}.
 */
public abstract class ChainFilter extends ByteSink
{
    /**
     * May be null; forward() then does nothing.
     */
    private FilterChain chain;
    private boolean     enabled = false;


    public ChainFilter(FilterChain chain)
    {
        this.chain = chain;
    }


    /**
     * Sends any data accumulated by this {@link ChainFilter} to the given filter.
     * 
     * @param next
     *            The filter to receive the data.
     * @throws FilterException
     */
    public abstract void emitTo(ChainFilter next) throws FilterException;


    protected final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


    /**
     * @return The filter output as byte array.
     */
    public abstract byte[] getOutput();


    public final boolean isEnabled()
    {
        return enabled;
    }


    /**
     * Sends this {@link ChainFilter} to the filter's chain and resets it afterwards. If either the chain instance is {@code null}
     * or {@link #isEnabled()} returns {@code false}, nothing is done.
     */
    protected void forward()
    {
        // The chain processes this filter before reset(), so it still sees the output before the
        // buffers are cleared.
        if (enabled && chain != null)
        {
            chain.onOutput(this);
            reset();
        }
    }


    /**
     * Resets to the initial state, ready to process another sequence of bytes. Subclasses must invoke this method from within
     * their overridden implementation to make sure the base state is properly reset.
     */
    public void reset()
    {
        // A subclass may read isEnabled() before calling this, because this line clears the flag.
        enabled = false;
    }
}
