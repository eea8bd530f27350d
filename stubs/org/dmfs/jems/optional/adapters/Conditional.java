/*
 * Replacement for the maker's jems Conditional (only the members the app calls): the supplied value, present only when the
 * predicate holds for it. The value is supplied once, on first use.
 */
package org.dmfs.jems.optional.adapters;

import org.dmfs.jems.optional.Optional;

import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.function.Supplier;


public final class Conditional<T> implements Optional<T>
{
	private final Predicate<? super T> predicate;
	private final Supplier<? extends T> supplier;
	private T value;
	private boolean supplied;


	public Conditional(Predicate<? super T> predicate, Supplier<? extends T> supplier)
	{
		this.predicate = predicate;
		this.supplier = supplier;
	}


	@Override
	public boolean isPresent()
	{
		if (!supplied)
		{
			value = supplier.get();
			supplied = true;
		}
		return predicate.test(value);
	}


	@Override
	public T value()
	{
		if (!isPresent())
		{
			throw new NoSuchElementException("condition not met");
		}
		return value;
	}
}
