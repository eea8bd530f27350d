/*
 * Captures, as a string, the text of the line that follows a given prefix. PrefixScanner finds the
 * prefix, its LineUnfolder's text becomes the key and a StringTarget stores it.
 */
package prefix;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import app.stream.filter.LineUnfolder;
import match.MatchTarget;
import match.Scanner;

import java.io.UnsupportedEncodingException;

public class PrefixMatcher extends AbstractPrefixMatcher<String>
{

	public PrefixMatcher(String pPrefix)
	{
		prefix = pPrefix;
	}


	@Override
	protected String extractKey(ChainFilter pCurrent) throws UnsupportedEncodingException
	{
		return ((LineUnfolder) pCurrent).getText();
	}


	@Override
	public MatchTarget<String> getTarget()
	{
		return new StringTarget(this);
	}


	@Override
	public Scanner<String> createScanner(FilterChain pNext)
	{
		try
		{
			return new PrefixScanner(prefix, pNext, this);
		}
		catch (UnsupportedEncodingException e)
		{
			// A failure to build the scanner's filters is reported as a bad prefix through an
			// unchecked exception.
			throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
		}
	}


	@Override
	protected void store(MatchTarget<String> pTarget, String pKey)
	{
		pTarget.setValue(pKey);
	}


	@Override
	protected boolean isComplete()
	{
		// false ends matching after the first captured value, because the engine then removes the
		// scanner.
		return false;
	}
}
