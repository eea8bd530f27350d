/*
 * One-method filter interface: implementations return true for each line of text to drop.
 */
package digest;

/**
 * Decides which lines are left out of a digest.
 */
public interface Exclusion
{
	public boolean isExcluded(String text);
}
