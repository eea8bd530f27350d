/*
 * Replacement for the maker's jems First (only the members the app calls): the first element of an iterable that satisfies a
 * predicate, if any.
 */
package org.dmfs.jems.optional.adapters;

import org.dmfs.jems.optional.Optional;

import java.util.NoSuchElementException;
import java.util.function.Predicate;


public final class First<T> implements Optional<T>
{
	private final Iterable<? extends T> iterable;
	private final Predicate<? super T> predicate;


	public First(Iterable<? extends T> iterable, Predicate<? super T> predicate)
	{
		this.iterable = iterable;
		this.predicate = predicate;
	}


	@Override
	public boolean isPresent()
	{
		for (T element : iterable)
		{
			if (predicate.test(element))
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public T value()
	{
		for (T element : iterable)
		{
			if (predicate.test(element))
			{
				return element;
			}
		}
		throw new NoSuchElementException("no matching element");
	}
}
