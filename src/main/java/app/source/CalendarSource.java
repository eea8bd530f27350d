package app.source;

/**
 * Several methods declare throws Exception, so callers must catch Exception in general.
 */
public interface CalendarSource
{
    public String getSyncId() throws Exception;

    public String getVersion();

    public String getVersionOf(final String syncId);

    public boolean isEnabled();

    public boolean isAllowed(CalendarSource source) throws Exception;

    public boolean isSubscribed(CalendarSource source) throws Exception;

    public boolean isFlagSet(final int flags);

    public int getSyncState();

    public void sync(CalendarSource source) throws Exception;
}
