/*
 * Holds the start and end byte offsets of one range between a start key and an end key, plus the
 * match keys gathered for it. SimpleTagRangeDescriptor sets the offsets as matches arrive.
 */
package tagrange.simple;

import match.MatchTarget;
import tagrange.TagRange;
import tagrange.TagRangeDescriptor;

import java.util.HashSet;
import java.util.Set;

/**
 * A TagRange instance created by SimpleTagRangeDescriptor
 */
public class SimpleTagRange extends TagRange {

	private final String startKey;
	private final String endKey;
	private long startOffset;
	private long endOffset;
	private final Set<MatchTarget<?>> keys;

	public SimpleTagRange(String startKey, String endKey,
			TagRangeDescriptor descriptor) {
		super();
		this.startKey = startKey;
		this.endKey = endKey;
		// -1 marks an offset that is not set yet; handleMatch checks it so the end cannot be
		// recorded before the start.
		this.startOffset = -1;
		this.endOffset = -1;
		this.keys = new HashSet<MatchTarget<?>>();
	}

	@Override
	public long getEndOffset() {
		return this.endOffset;
	}

	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}

	@Override
	public void addKey(MatchTarget<?> key) {
		this.keys.add(key);
	}

	@Override
	public Set<MatchTarget<?>> getKeys() {
		// The live set is returned, so callers see keys added later and can change it.
		return this.keys;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	@Override
	public long getStartOffset() {
		return this.startOffset;
	}

	@Override
	public String toString() {
		return "SimpleTagRange - startOffset=" + startOffset + ", endOffset="
				+ endOffset + ", startKey=" + startKey + ", endKey=" + endKey;
	}
}
