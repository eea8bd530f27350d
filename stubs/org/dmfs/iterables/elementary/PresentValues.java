/*
 * Replacement for the maker's iterables PresentValues (only the members the app calls): the values of the present optionals.
 */
package org.dmfs.iterables.elementary;

import org.dmfs.jems.optional.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public final class PresentValues<T> implements Iterable<T>
{
	private final Iterable<? extends Optional<? extends T>> optionals;


	public PresentValues(Iterable<? extends Optional<? extends T>> optionals)
	{
		this.optionals = optionals;
	}


	@Override
	public Iterator<T> iterator()
	{
		// Filters all optionals up front, unlike the library's lazy version.
		List<T> result = new ArrayList<>();
		for (Optional<? extends T> optional : optionals)
		{
			if (optional.isPresent())
			{
				result.add(optional.value());
			}
		}
		return result.iterator();
	}
}
