/*
 * Holds the value a Matcher builds up, typed by T.
 */
package match;

public abstract class MatchTarget<T>
{

	public abstract Matcher<T> getMatcher();


	public abstract void setValue(T t);


	public abstract T getValue();


	@Override
	public abstract String toString();
}
