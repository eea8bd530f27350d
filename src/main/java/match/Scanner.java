/*
 * Base for per-matcher scanners. The engine asks getNextScanner which ChainFilter to feed next,
 * calls scan for the matching step and reads state.
 */
package match;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterException;
import scan.ScanEngine;
import scan.ScanState;

public abstract class Scanner<T>
{

	protected ScanState	state;


	public abstract Matcher<T> getMatcher();


	public abstract void finish(MatchTarget<T> pTarget);


	@SuppressWarnings("unchecked")
	public void scan(MatchTarget<?> pTarget, int position, ScanEngine pScanEngine) throws FilterException
	{
		// Unchecked cast; the engine passes only the target it created from this scanner's own
		// matcher.
		doScan((MatchTarget<T>) pTarget, position, pScanEngine);
	}


	public abstract ChainFilter getNextScanner();


	protected abstract void doScan(MatchTarget<T> pTarget, int position, ScanEngine pScanEngine) throws FilterException;


	public ScanState getState()
	{
		return state;
	}
}
