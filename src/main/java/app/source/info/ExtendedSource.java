package app.source.info;

import app.source.CalendarSource;

public interface ExtendedSource extends CalendarSource
{
    /**
     * Redeclares getTitle from CalendarSource. isHidden may throw, unlike getDescription.
     */
    @Override
    public String getTitle();

    public String getDescription();

    public boolean isHidden() throws Exception;
}
