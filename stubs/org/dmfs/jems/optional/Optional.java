/*
 * Replacement for the maker's jems Optional (only the members the app calls): a value that may be absent.
 */
package org.dmfs.jems.optional;

public interface Optional<T>
{
	boolean isPresent();

	/**
	 * The value; throws java.util.NoSuchElementException when absent.
	 */
	T value();
}
