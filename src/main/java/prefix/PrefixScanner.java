/*
 * Walks a fixed state sequence over one filter chain. DEFAULT hands out the prefix filter and
 * moves to START, START hands out the line unfolder and moves to END, and finish sets FINISHED.
 * Because each getNextScanner call advances the state, the engine must call it exactly once per
 * stage. doScan acts only once the value stage has been reached.
 */
package prefix;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import app.stream.filter.LineUnfolder;
import app.stream.filter.PatternMatchFilter;
import match.MatchTarget;
import match.Matcher;
import match.Scanner;
import scan.ScanEngine;
import scan.ScanState;

import java.io.UnsupportedEncodingException;

public class PrefixScanner extends Scanner<String>
{

	private final String				prefix;
	private final PatternMatchFilter	prefixScanner;
	private final LineUnfolder			valueScanner;
	private final PrefixMatcher			matcher;
	private final String				description;


	public PrefixScanner(String pPrefix, FilterChain pFilter, PrefixMatcher pMatcher)
			throws UnsupportedEncodingException
	{
		prefix = pPrefix;
		matcher = pMatcher;
		// Both filters read from the same chain; the prefix only matches at the start of a line.
		prefixScanner = new PatternMatchFilter(prefix, pFilter, 10, true);
		valueScanner = new LineUnfolder(pFilter);
		// DEFAULT makes the first getNextScanner call yield the prefix filter.
		state = ScanState.DEFAULT;
		description = "PrefixedKeyScanner - prefix= " + prefix;
	}


	@Override
	public Matcher<String> getMatcher()
	{
		return matcher;
	}


	@Override
	public void finish(MatchTarget<String> pTarget)
	{
		state = ScanState.FINISHED;
	}


	@Override
	public ChainFilter getNextScanner()
	{
		if (state == ScanState.DEFAULT)
		{
			state = ScanState.START;
			return prefixScanner;
		}
		else if (state == ScanState.START)
		{
			state = ScanState.END;
			return valueScanner;
		}
		else
		{
			// A third call, or any call after finish, is rejected.
			throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
		}
	}


	@Override
	protected void doScan(MatchTarget<String> pTarget, int position, ScanEngine pScanEngine)
	{
		if (state == ScanState.END)
		{
			try
			{
				// Any exception from flushing the unfolder is swallowed and leaves the state at
				// END.
				valueScanner.finish();
			}
			catch (Exception e)
			{

			}
		}
	}


	@Override
	public String toString()
	{
		return description;
	}
}
