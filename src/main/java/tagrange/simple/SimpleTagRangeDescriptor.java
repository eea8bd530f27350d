/*
 * Describes a range between a start key and an end key, creating fresh SimpleTagRange objects and
 * SimpleTagRangeScanner objects built from the same keys, FilterChain and flags. During scanning,
 * handleMatch receives each match, tells the start scanner's match from the end scanner's match,
 * and fills in the range's offsets in that order.
 */
package tagrange.simple;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import match.Matcher;
import tagrange.TagRange;
import tagrange.TagRangeDescriptor;
import tagrange.TagRangeScanner;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple TagRangeDescriptor implementation
 */
public class SimpleTagRangeDescriptor extends TagRangeDescriptor {

	private final String startKey;
	private final String endKey;
	private final FilterChain scannerFactory;
	private final Integer flags;
	private final Set<Matcher<?>> keys;

	/**
	 * Creates a new SimpleTagRangeDescriptor
	 * @param startKey	Start key of the tag range
	 * @param endKey	End key of the tag range
	 * @param scannerFactory	FilterChain for the scanners
	 * @param flags	Flags passed to the scanners
	 */
	public SimpleTagRangeDescriptor(String startKey, String endKey,
			FilterChain scannerFactory, Integer flags) {
		super();
		this.startKey = startKey;
		this.endKey = endKey;
		this.scannerFactory = scannerFactory;
		this.flags = flags;
		this.keys = new HashSet<Matcher<?>>();
	}

	@Override
	public Set<Matcher<?>> getKeys() {
		// Callers get a read-only view; keys can be added only through addKey.
		return Collections.unmodifiableSet(this.keys);
	}

	@Override
	public TagRangeDescriptor addKey(Matcher<?> key) {
		this.keys.add(key);
		return this;
	}

	@Override
	public boolean handleMatch(TagRange range, TagRangeScanner scanner, ChainFilter originScanner, long offset) {
		SimpleTagRangeScanner myScanner = (SimpleTagRangeScanner) scanner;
		SimpleTagRange myRange = (SimpleTagRange) range;
		if (originScanner == myScanner.getStartScanner()) {
			if (myRange.getEndOffset() != -1) {
				throw new IllegalStateException("StartScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
			}
			// offset is the last byte of the start match, so the start moves back by the output
			// length minus one: offset 20 with 5 bytes of output gives 16.
			myRange.setStartOffset(offset-(originScanner.getOutput().length-1));
			return true;
		} else if (originScanner == myScanner.getEndScanner()) {
			if (myRange.getStartOffset() == -1) {
				throw new IllegalStateException("EndScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
			}
			// The end offset is the last byte of the end match, and returning false tells the
			// caller that scanning may stop.
			myRange.setEndOffset(offset);
			return false;
		}
		throw new IllegalArgumentException("Unknown scanner. Scanner=" + originScanner);
	}

	@Override
	public TagRange createRange() {
		return new SimpleTagRange(this.startKey, this.endKey, this);
	}

	@Override
	public TagRangeScanner createScanner() {
		try {
			return new SimpleTagRangeScanner(this.startKey, this.endKey, this.scannerFactory, this, this.flags);
		} catch (UnsupportedEncodingException e) {
			// The checked encoding exception is rethrown unchecked, with both keys in the message.
			throw new IllegalArgumentException("Invalid encoding in key detected. startkey=" + startKey + ",endKey=" + endKey);
		}
	}


	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SimpleTagRangeDescriptor - startKey=").append(startKey).append(", endKey=").append(endKey);
		return sb.toString();
	}

}
