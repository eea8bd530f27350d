/*
 * Replacement for the maker's jems Joined (only the members the app calls): the elements of several iterables, one after another.
 */
package org.dmfs.jems.iterable.composite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public final class Joined<T> implements Iterable<T>
{
	private final Iterable<? extends Iterable<? extends T>> iterables;


	public Joined(Iterable<? extends Iterable<? extends T>> iterables)
	{
		this.iterables = iterables;
	}


	@Override
	public Iterator<T> iterator()
	{
		// Copies all elements up front, unlike the library's lazy Joined.
		List<T> result = new ArrayList<>();
		for (Iterable<? extends T> iterable : iterables)
		{
			for (T element : iterable)
			{
				result.add(element);
			}
		}
		return result.iterator();
	}
}
