package calendar.sync;

import app.source.CalendarSource;
import app.source.info.BoolEntry;

/**
 * A key and boolean pair. syncState is 5 when built from values and 6 when copied from a source.
 */
public class PropertyEntity implements BoolEntry
{
    int syncState = 5;
    public String key;
    public boolean value;
    public boolean modified = false;


    public PropertyEntity(String key, boolean value)
    {
        this.key = key;
        this.value = value;
    }


    @Override
    public String getVersion()
    {
        return null;
    }


    @Override
    public boolean hasFeature(int flags)
    {
        return false;
    }


    @Override
    public boolean isSameContent(CalendarSource other) throws Exception
    {
        // Matches by key and has the same content only when the flags agree as well.
        return isSameEntity(other) && value == ((BoolEntry) other).getValue();
    }


    public boolean isCompatible(CalendarSource other)
    {
        return other instanceof BoolEntry;
    }


    @Override
    public String getVersionOf(String syncId)
    {
        return null;
    }


    @Override
    public boolean isSameEntity(CalendarSource other) throws Exception
    {
        return isCompatible(other) && key.equals(other.getSyncId());
    }


    @Override
    public void copyFrom(CalendarSource other) throws Exception
    {
        if (isCompatible(other))
        {
            value = ((BoolEntry) other).getValue();
            // The key is taken from the other side, so after copyFrom isSameEntity holds against that
            // same source.
            key = other.getSyncId();
            modified = true;
        }
    }


    @Override
    public int getSyncState()
    {
        return syncState;
    }


    public PropertyEntity(CalendarSource other) throws Exception
    {
        copyFrom(other);
        syncState = 6;
    }


    @Override
    public boolean releaseResources()
    {
        // True only until copyFrom copies data in. This differs from getValue, which returns the
        // stored flag.
        return !modified;
    }


    @Override
    public String getSyncId() throws Exception
    {
        return key;
    }


    @Override
    public boolean getValue()
    {
        return value;
    }
}
