/*
 * Groups CalendarSources under one entity; getSources may throw any Exception, so callers must
 * handle it.
 */
package app.source.info;

import java.util.Set;

import app.source.CalendarSource;

/**
 * An entity with an id that holds the instances of an event (the master and its exceptions).
 */
public interface IdEntity extends CalendarSource
{
	public Set<CalendarSource> getSources() throws Exception;
}
