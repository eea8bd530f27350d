/*
 * Abstract matcher over element type T: subclasses supply the target, a scanner linked to the next
 * filter, and doMatch, while matches only casts its wildcard arguments to T and delegates.
 */
package match;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;

public abstract class Matcher<T>
{

	public abstract MatchTarget<T> getTarget();


	public abstract Scanner<T> createScanner(FilterChain pNext);


	/**
	 * The casts are unchecked, so a target or scanner from another matcher fails only where the
	 * subclass uses it.
	 */
	public boolean matches(MatchTarget<?> pTarget, Scanner<?> pScanner, ChainFilter pCurrent, int position)
	{
		return doMatch((MatchTarget<T>) pTarget, (Scanner<T>) pScanner, pCurrent, position);
	}


	protected abstract boolean doMatch(MatchTarget<T> pTarget, Scanner<T> pScanner, ChainFilter pCurrent, int position);
}
