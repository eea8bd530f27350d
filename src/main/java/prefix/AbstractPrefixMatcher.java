/*
 * Matches in steps keyed off the scanner's state. START or DEFAULT just lets scanning continue,
 * while END stores the extracted key in the target and finishes the scanner.
 */
package prefix;

import app.stream.filter.ChainFilter;
import match.MatchTarget;
import match.Matcher;
import match.Scanner;
import scan.ScanState;

import java.io.UnsupportedEncodingException;

public abstract class AbstractPrefixMatcher<T> extends Matcher<T>
{

	protected String	prefix;


	protected abstract String extractKey(ChainFilter pCurrent) throws UnsupportedEncodingException;


	protected abstract void store(MatchTarget<T> pTarget, String pKey);


	protected abstract boolean isComplete();


	@Override
	protected boolean doMatch(MatchTarget<T> pTarget, Scanner<T> pScanner, ChainFilter pCurrent, int position)
	{
		final ScanState state = pScanner.getState();

		if (state == ScanState.END)
		{
			try
			{
				store(pTarget, extractKey(pCurrent));
				pScanner.finish(pTarget);
			}
			catch (UnsupportedEncodingException e)
			{
			}
			// Returning false makes the engine remove the scanner.
			return isComplete();
		}
		else if (state == ScanState.DEFAULT || state == ScanState.START)
		{
			return true;
		}
		else
		{
			// FINISHED or any other state means the scanner was driven past its last step.
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + pCurrent);
		}
	}
}
