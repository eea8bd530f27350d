/*
 * Replacement for the maker's jems Mapped (only the members the app calls): the elements of an iterable, each mapped by a function.
 */
package org.dmfs.jems.iterable.decorators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;


public final class Mapped<From, To> implements Iterable<To>
{
	private final Function<? super From, ? extends To> function;
	private final Iterable<? extends From> delegate;


	public Mapped(Function<? super From, ? extends To> function, Iterable<? extends From> delegate)
	{
		this.function = function;
		this.delegate = delegate;
	}


	@Override
	public Iterator<To> iterator()
	{
		// Maps every element up front, unlike the library's lazy Mapped.
		List<To> result = new ArrayList<>();
		for (From element : delegate)
		{
			result.add(function.apply(element));
		}
		return result.iterator();
	}
}
