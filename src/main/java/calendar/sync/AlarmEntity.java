/*
 * Holds one event reminder, either read from a reminder row by the cursor constructor or copied
 * from another AlarmEntry, and turns its pending change into batch operations. remove and copyFrom
 * only set the removed and copied flags. appendOperations later consumes one flag per call and
 * emits a delete, an insert, or a delete followed by an insert through an AlarmOperation. Identity
 * comes from getSyncId, which encodes method and minutes, so an alarm whose time changes becomes a
 * different entity.
 */
package calendar.sync;

import android.database.Cursor;

import app.settings.CalDavSyncAdapter;
import app.source.CalendarSource;
import app.source.info.AlarmEntry;
import util.log.Logger;

import java.io.IOException;

public class AlarmEntity implements AlarmEntry
{
    protected boolean removed = false;
    protected boolean copied = false;
    protected int syncState;

    /* entry data */
    private long rowId = -1;
    private int method;
    private int minutes;


    public AlarmEntity()
    {
        // Method -1 marks an alarm with no data, and appendOperations emits no operation for it.
        method = -1;
        minutes = 0;
        syncState = 2;
    }


    public AlarmEntity(Cursor alarmData)
    {
        loadFromCursor(alarmData);
        // Only a zero-minute alarm with removeZeroAlarms switched on gets 4. For example, minutes
        // 0 with the flag set gives 4, while minutes 15 gives 5 whatever the flag.
        syncState = (minutes!=0 || !CalDavSyncAdapter.removeZeroAlarms) ? 5 : 4;
    }


    public AlarmEntity(CalendarSource alarmData) throws Exception
    {
        copyFrom(alarmData);
        syncState = 6;
    }


    protected void loadFromCursor(Cursor alarmData)
    {
        rowId = alarmData.getLong(alarmData.getColumnIndex("_id"));
        minutes = alarmData.getInt(alarmData.getColumnIndex("minutes"));
        method = alarmData.getInt(alarmData.getColumnIndex("method"));
    }


    protected boolean isCompatible(CalendarSource alarmData)
    {
        return (alarmData instanceof AlarmEntry);
    }


    /**
     * Removal wins over a copy: when both flags are set, this call emits only the delete and
     * copied stays set for the next call. Returns true whenever a flag was consumed, even if no
     * operation was added.
     */
    public boolean appendOperations(AlarmOperation op) throws IOException
    {
        if (removed)
        {
            if (method != -1)
            {
                // For an alarm never read from the database rowId is -1, so deleteAlarm falls back
                // to the operation's last batch result or throws IOException.
                op.setRowId(rowId);
                op.deleteAlarm();
                op.addToBatch();
            }
            removed = false;
            return true;
        }
        if (copied)
        {
            if (rowId == -1 && method != -1)
            {
                op.insertAlarm(minutes, method);
                op.addToBatch();
            }
            else if (method != -1)
            {
                // deleteAlarm resets the operation's row id to -1, which lets the following
                // insertAlarm pass its row id check. The row is replaced rather than updated.
                op.setRowId(rowId);
                op.deleteAlarm();
                op.addToBatch();
                op.insertAlarm(minutes, method);
                op.addToBatch();
            }
            copied = false;
            return true;
        }
        return false;
    }


    @Override
    public boolean hasFeature(int flag)
    {
        // Only flag 0 reports true.
        return (0 == flag);
    }


    @Override
    public String getVersion()
    {
        return null;
    }


    public void remove()
    {
        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "removing alarm");
        removed = true;
    }


    @Override
    public boolean isSameContent(CalendarSource alarmData) throws Exception
    {
        // isSameEntity compares the ids, which are built from method and minutes. The method is
        // then also checked directly against the other entry's getMethod.
        return isSameEntity(alarmData) && ((AlarmEntry) alarmData).getMethod() == method;
    }


    @Override
    public String getVersionOf(String syncId)
    {
        return null;
    }


    @Override
    public int getMinutes()
    {
        return minutes;
    }


    @Override
    public boolean isSameEntity(CalendarSource alarmData) throws Exception
    {
        // isCompatible runs first, so a null or non-alarm source returns false before getSyncId is
        // called on it.
        return isCompatible(alarmData) && getSyncId().equals(alarmData.getSyncId());
    }


    @Override
    public int getMethod()
    {
        return method;
    }


    @Override
    public void copyFrom(CalendarSource other) throws Exception
    {
        // Incompatible sources are ignored, leaving the fields and the copied flag unchanged.
        if (isCompatible(other))
        {
            AlarmEntry otherAlarm = (AlarmEntry) other;
            method = otherAlarm.getMethod();
            minutes = otherAlarm.getMinutes();
            copied = true;
        }
    }


    @Override
    public int getSyncState()
    {
        return syncState;
    }


    @Override
    public boolean releaseResources()
    {
        return false;
    }


    @Override
    public String getSyncId() throws Exception
    {
        // For example, method 1 and minutes 15 give the fixed tag followed by 1x15.
        return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(method) + "x" + Integer.toString(minutes);
    }
}
