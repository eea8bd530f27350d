/*
 * Declares what a calendar source offers: sync id and version lookups, entity and content
 * comparison with another source, a feature-flag test, sync state, copying and resource release.
 */
package app.source;

public interface CalendarSource
{
    public String getSyncId() throws Exception;

    public String getVersion();

    public String getVersionOf(final String syncId);

    public boolean releaseResources();

    public boolean isSameEntity(CalendarSource source) throws Exception;

    public boolean isSameContent(CalendarSource source) throws Exception;

    public boolean hasFeature(final int flags);

    public int getSyncState();

    public void copyFrom(CalendarSource source) throws Exception;
}
