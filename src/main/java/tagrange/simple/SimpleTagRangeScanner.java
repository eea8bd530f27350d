package tagrange.simple;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import app.stream.filter.PatternMatchFilter;
import scan.ScanState;
import tagrange.TagRangeDescriptor;
import tagrange.TagRangeScanner;

import java.io.UnsupportedEncodingException;

/**
 * TagRangeScanner for SimpleTagRangeDescriptor
 */
public class SimpleTagRangeScanner extends TagRangeScanner {

	private final String startKey;
	private final String endKey;
	private ScanState state;
	private final SimpleTagRangeDescriptor descriptor;
	private final PatternMatchFilter startScanner;
	private final PatternMatchFilter endScanner;

	/**
	 * Creates a new SimpleTagRangeScanner
	 *
	 * @param startKey			Start key
	 * @param endKey			End key
	 * @param scannerFactory	FilterChain factory for the scanners
	 * @param descriptor		Descriptor which creates this scanner instance
	 * @param flags				Flags passed to the scanners
	 * @throws UnsupportedEncodingException if the scanners cannot be created
	 */
	public SimpleTagRangeScanner(String startKey, String endKey,
			FilterChain scannerFactory, SimpleTagRangeDescriptor descriptor, Integer flags) throws UnsupportedEncodingException {
		super();
		this.startKey = startKey;
		this.endKey = endKey;
		// Scanning always begins by looking for the start key.
		this.state = ScanState.START;
		this.descriptor = descriptor;
		this.startScanner = new PatternMatchFilter(startKey, scannerFactory, flags, true);
		// Only the start filter emits its pattern. handleMatch uses its output length to place the
		// range start.
		this.startScanner.setEmitPattern(true);
		this.endScanner = new PatternMatchFilter(endKey, scannerFactory, flags, true);
	}

	/**
	 * Gets the current scanner instance
	 * @return the current scanner
	 */
	public ChainFilter getCurrentScanner() {
		if(this.state == ScanState.START) {
			return this.startScanner;
		}
		if(this.state == ScanState.END) {
			return this.endScanner;
		}
		// Only START and END are handled. Any other ScanState throws.
		throw new IllegalStateException("Invalid state in getCurrentScanner! State=" + this.state);
	}

	/**
	 * Advances to the next state and updates the current scanner
	 * @return the scanner of the new state
	 */
	public ChainFilter advanceScanner() {
		// The state alternates START, END, START. Any state other than START returns to START.
		if (this.state == ScanState.START) {
			this.state = ScanState.END;
			return this.endScanner;
		}
		this.state = ScanState.START;
		return this.startScanner;
	}

	@Override
	public TagRangeDescriptor getDescriptor() {
		return this.descriptor;
	}

	@Override
	public void reset() {
		// Both filters are reset, not just the current one, so a reused scanner starts clean.
		this.startScanner.reset();
		this.endScanner.reset();
		this.state = ScanState.START;
	}

	public ChainFilter getEndScanner() {
		return endScanner;
	}

	public ChainFilter getStartScanner() {
		return startScanner;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SimpleTagRangeScanner - startKey=").append(startKey).append(", endKey=").append(endKey).append(", state=").append(state);
		return sb.toString();
	}
}
