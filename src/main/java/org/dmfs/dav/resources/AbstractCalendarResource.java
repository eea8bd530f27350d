/*
 * Describes a server calendar collection that subclasses fill in. Callers query it per
 * ResourceType, and concrete subclasses must also supply describeContents and writeToParcel for
 * Parcelable.
 */
package org.dmfs.dav.resources;

import android.os.Parcelable;

/**
 * A calendar collection on a server: its tag (changes with its content), name, colour and the component types it holds.
 */
public abstract class AbstractCalendarResource implements Parcelable
{
	public enum ResourceType
	{
		VEVENT, VTIMEZONE
	}


	public abstract boolean isAllowed(ResourceType type);


	public abstract boolean isExclusive(ResourceType type);


	public abstract String getTag();


	public abstract String getDisplayName();


	/**
	 * The colour of the collection, or null.
	 */
	public abstract Integer getColor();
}
