package app.stream.filter;

/**
 * Receives the filters whose output is ready.
 */
public interface FilterChain
{
	/**
	 * Called by a {@link ChainFilter} with output ready, before the filter is reset.
	 * 
	 * @param pSource
	 *            The filter that has output.
	 */
	public void onOutput(ChainFilter pSource);
}
