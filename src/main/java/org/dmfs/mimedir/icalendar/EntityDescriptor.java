/*
 * Pairs a property name with the VCalendarEntity subclass built for it. Component classes key
 * their descriptor tables by that name.
 */
package org.dmfs.mimedir.icalendar;

/**
 * Names the entity class of a property of a component. The minimum and maximum counts of a property are given by the tables but not enforced.
 */
public class EntityDescriptor
{
	public final Class<? extends VCalendarEntity> entityClass;
	public final String name;


	public EntityDescriptor(Class<? extends VCalendarEntity> entityClass, String name, int minCount, int maxCount)
	{
		this.entityClass = entityClass;
		this.name = name;
	}
}
