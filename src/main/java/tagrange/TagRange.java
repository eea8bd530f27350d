package tagrange;

import match.MatchTarget;

import java.util.Set;

/**
 * A class representing ranges between two tags that may have data assigned (Match Keys)
 */
public abstract class TagRange {

	/**
	 * Returns end offset of TagRange
	 * @return end offset of the TagRange
	 */
	public abstract long getEndOffset();

	/**
	 * Add key to TagRange
	 *
	 * @param key 	Key to add to TagRange
	 */
	public abstract void addKey(MatchTarget<?> key);

	/**
	 * Get keys assigned to TagRange
	 * @return Keys assigned to TagRange
	 */
	public abstract Set<MatchTarget<?>> getKeys();

	/**
	 * Get start offset of TagRange
	 * @return the start offset of TagRange
	 */
	public abstract long getStartOffset();
}
