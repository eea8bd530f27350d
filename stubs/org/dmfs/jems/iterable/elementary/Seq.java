/*
 * Replacement for the maker's jems Seq (only the members the app calls): an iterable of the given elements.
 */
package org.dmfs.jems.iterable.elementary;

import java.util.Arrays;
import java.util.Iterator;


public final class Seq<T> implements Iterable<T>
{
	private final T[] elements;


	@SafeVarargs
	public Seq(T... elements)
	{
		this.elements = elements;
	}


	@Override
	public Iterator<T> iterator()
	{
		return Arrays.asList(elements).iterator();
	}
}
