package tagrange;

import app.stream.filter.ChainFilter;
import match.Matcher;

import java.util.Set;

/**
 * A class which builds TagRanges
 */
public abstract class TagRangeDescriptor {

	/**
	 * Get all keys which are mapped to this TagRangeDescriptor
	 * @return an unmodifiable set of keys that were added to this TagRangeDescriptor
	 */
	public abstract Set<Matcher<?>> getKeys();

	/**
	 * Add a key to this TagRangeDescriptor
	 * @param key	Key to add
	 * @return this TagRangeDescriptor
	 */
	public abstract TagRangeDescriptor addKey(Matcher<?> key);

	/**
	 * Handle a matched scanner
	 *
	 * @param range 			TagRange the match was made in
	 * @param scanner 			TagRangeScanner the match was made by
	 * @param originScanner 	Scanner within the scanner the match was made
	 * @param offset			Offset of the scanner in the current token stream
	 *
	 * @return true if scanning should continue, false if scanning may stop
	 *
	 * @throws IllegalArgumentException If the originScanner is unknown to the scanner (has not been created or registered by the scanner)
	 */
	public abstract boolean handleMatch(TagRange range, TagRangeScanner scanner, ChainFilter originScanner, long offset);

	/**
	 * Create a TagRange described by this descriptor
	 *
	 * @return tag range for this descriptor
	 */
	public abstract TagRange createRange();

	/**
	 * Create Scanner which will instantiate the TagRanges described by this descriptor
	 * @return Scanner for this descriptor
	 */
	public abstract TagRangeScanner createScanner();
}
