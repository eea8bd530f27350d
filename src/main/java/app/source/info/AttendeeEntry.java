/*
 * Attendee view of a CalendarSource with name, email and three numeric codes: status, relationship
 * and type.
 */
package app.source.info;

import app.source.CalendarSource;

/**
 * These getters return Integer, so each result may be null.
 */
public interface AttendeeEntry extends CalendarSource
{
    public String getName();

    public String getEmail();

    public Integer getStatus();

    public Integer getRelationship();

    public Integer getType();
}
