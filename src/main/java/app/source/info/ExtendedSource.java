package app.source.info;

import app.source.CalendarSource;

public interface ExtendedSource extends CalendarSource
{
    /**
     * Redeclares getVersion from CalendarSource. isHidden may throw, unlike getDescription.
     */
    @Override
    public String getVersion();

    public String getDescription();

    public boolean isHidden() throws Exception;
}
