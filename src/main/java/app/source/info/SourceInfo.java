package app.source.info;

import app.source.CalendarSource;

/**
 * These getters return Integer, so each result may be null.
 */
public interface SourceInfo extends CalendarSource
{
    public String getName();

    public String getSummary();

    public Integer getVersion();

    public Integer getParentId();

    public Integer getSortOrder();
}
