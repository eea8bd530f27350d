package tagrange;

import app.stream.filter.ChainFilter;

/**
 * A scanner for Tag Range creation
 */
public abstract class TagRangeScanner {

	public abstract ChainFilter getCurrentScanner();

	/**
	 * Switches to the next state and returns that state's scanner.
	 */
	public abstract ChainFilter advanceScanner();

	public abstract TagRangeDescriptor getDescriptor();

	/**
	 * Resets the scanner
	 */
	public abstract void reset();
}
