/*
 * Mutable holder for the key that a PrefixMatcher captured; the value stays null until store runs.
 */
package prefix;

import match.MatchTarget;
import match.Matcher;

public class StringTarget extends MatchTarget<String>
{

	protected String		value;
	protected PrefixMatcher	matcher;


	public StringTarget(PrefixMatcher pPrefixMatcher)
	{
		matcher = pPrefixMatcher;
	}


	@Override
	public Matcher<String> getMatcher()
	{
		return matcher;
	}


	@Override
	public void setValue(String t)
	{
		value = t;
	}


	@Override
	public String getValue()
	{
		return value;
	}


	@Override
	public String toString()
	{
		// Returns the raw value, so this is null before any match.
		return value;
	}
}
