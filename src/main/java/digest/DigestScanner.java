/*
 * Feeds each unfolded line of the input chain to DigestMatcher through a single LineUnfolder. That
 * unfolder is the only filter this scanner ever hands out.
 */
package digest;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import app.stream.filter.FilterException;
import app.stream.filter.LineUnfolder;
import match.MatchTarget;
import match.Matcher;
import match.Scanner;
import scan.ScanEngine;
import scan.ScanState;

public class DigestScanner extends Scanner<byte[]>
{
	private final FilterChain	input;
	private final DigestMatcher	matcher;
	private final LineUnfolder	scanner;


	public DigestScanner(FilterChain pInput, DigestMatcher pMatcher)
	{
		input = pInput;
		matcher = pMatcher;
		scanner = new LineUnfolder(pInput);
		state = ScanState.START;
	}


	@Override
	public Matcher<byte[]> getMatcher()
	{
		return matcher;
	}


	/**
	 * Nothing to finish, because the target is already final once the last line is XORed in.
	 */
	@Override
	public void finish(MatchTarget<byte[]> pTarget)
	{
	}


	@Override
	public ChainFilter getNextScanner()
	{
		return scanner;
	}


	@Override
	protected void doScan(MatchTarget<byte[]> pTarget, int position, ScanEngine pScanEngine) throws FilterException
	{
		// Runs right after the engine fills its pending list for a completed range. An enabled
		// unfolder puts this scanner back on that list, and a disabled one is flushed with
		// finish().
		if (scanner.isEnabled())
		{
			pScanEngine.getPending().add(this);
		}
		else
		{
			scanner.finish();
		}
	}
}
