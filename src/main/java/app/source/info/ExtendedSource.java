package app.source.info;

import app.source.CalendarSource;

public interface ExtendedSource extends CalendarSource
{
    /**
     * Redeclares getVersion from CalendarSource. isException may throw, unlike getOriginalSyncId.
     */
    @Override
    public String getVersion();

    public String getOriginalSyncId();

    public boolean isException() throws Exception;
}
