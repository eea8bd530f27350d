/*
 * Holds one event attendee, loaded from an attendee row or copied from another AttendeeEntry, and
 * writes its pending change as batch operations through an AttendeeOperation. remove and copyFrom
 * only set flags. writeOperations consumes them, either deleting the row or replacing it with a
 * fresh insert that carries all five attendee values. Identity rests on the email alone, so two
 * attendees with one address count as the same entity, while isSameContent also compares name,
 * type and status.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import app.settings.CalDavSyncAdapter;
import app.source.CalendarSource;
import app.source.info.AttendeeEntry;
import util.log.Logger;

import java.io.IOException;

public class AttendeeEntity implements AttendeeEntry
{
    protected boolean removed = false;
    protected boolean modified = false;
    protected int syncState;

    /* entry data */
    private long rowId = -1;
    private String name;
    private String email;
    private Integer type = null;
    private Integer status = null;
    private Integer relationship = null;


    public AttendeeEntity(Cursor attendeeData)
    {
        loadFromCursor(attendeeData);
        // A row read from the database starts at state 5; the copy constructor uses 6.
        syncState = 5;
        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + rowId + "  " + name + "   " + email + "   " + type + "  " + status + "  " + relationship);
    }


    public AttendeeEntity(CalendarSource attendeeData) throws Exception
    {
        // An incompatible source leaves every field null and modified false, yet the state is
        // still set to 6.
        copyFrom(attendeeData);
        syncState = 6;
        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee copied: " + rowId + "  " + name + "   " + email + "   " + type + "  " + status + "  " + relationship);
    }


    protected void loadFromCursor(Cursor attendeeData)
    {
        rowId = attendeeData.getLong(attendeeData.getColumnIndex("_id"));
        name = attendeeData.getString(attendeeData.getColumnIndex("attendeeName"));
        email = attendeeData.getString(attendeeData.getColumnIndex("attendeeEmail"));
        // Nullable integer columns stay null instead of becoming 0, so isSameContent can tell a
        // missing value from zero.
        if (!attendeeData.isNull(attendeeData.getColumnIndex("attendeeType")))
        {
            type = attendeeData.getInt(attendeeData.getColumnIndex("attendeeType"));
        }
        if (!attendeeData.isNull(attendeeData.getColumnIndex("attendeeStatus")))
        {
            status = attendeeData.getInt(attendeeData.getColumnIndex("attendeeStatus"));
        }
        if (!attendeeData.isNull(attendeeData.getColumnIndex("attendeeRelationship")))
        {
            relationship = attendeeData.getInt(attendeeData.getColumnIndex("attendeeRelationship"));
        }
    }


    protected boolean isCompatible(CalendarSource attendeeData)
    {
        return (attendeeData instanceof AttendeeEntry);
    }


    /**
     * When attendee sync is off, nothing is written and the removed and modified flags stay set
     * for a later call. Removal takes precedence over modification.
     */
    public boolean writeOperations(AttendeeOperation op) throws IOException
    {
        if (!CalDavSyncAdapter.syncAttendees)
        {
            return false;
        }

        if (removed)
        {
            // For an attendee that was copied rather than loaded, rowId is -1, so deleteAttendee
            // uses the operation's last batch result or throws IOException.
            op.setRowId(rowId);
            op.deleteAttendee();
            op.addToBatch();
            Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
            removed = false;
            return true;
        }
        if (modified)
        {
            // An existing row is deleted and reinserted instead of updated. deleteAttendee resets
            // the operation's row id, so the insert below passes its check. A new attendee only
            // gets the insert.
            if (rowId != -1)
            {
                op.setRowId(rowId);
                op.deleteAttendee();
                op.addToBatch();
            }
            ContentProviderOperation.Builder builder = op.insertAttendee();
            builder.withValue("attendeeEmail", email);
            builder.withValue("attendeeName", name);
            // Null relationship, status or type values are written as null columns, matching how
            // loadFromCursor keeps them null.
            builder.withValue("attendeeRelationship", relationship);
            builder.withValue("attendeeStatus", status);
            builder.withValue("attendeeType", type);
            op.addToBatch();
            Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee committed");
            modified = false;
            return true;
        }
        return false;

    }


    @Override
    public String getVersion()
    {
        return null;
    }


    @Override
    public Integer getType()
    {
        return type;
    }


    @Override
    public void copyFrom(CalendarSource in) throws Exception
    {
        if (isCompatible(in))
        {
            AttendeeEntry src = (AttendeeEntry) in;
            // The mapping is name from getName, email from getEmail, type from getType,
            // status from getStatus and relationship from getRelationship. The getters below return
            // the same fields, so a copy round-trips.
            name = src.getName();
            email = src.getEmail();
            type = src.getType();
            status = src.getStatus();
            relationship = src.getRelationship();
            modified = true;
        }
    }


    @Override
    public boolean hasFeature(int flag)
    {
        // Only flag 0 reports true.
        return (0 == flag);
    }


    public boolean needsDeletion()
    {
        // True when remove was called or the state is 4.
        return (removed || syncState == 4);
    }


    @Override
    public boolean isSameContent(CalendarSource other) throws Exception
    {
        if (isSameEntity(other))
        {
            AttendeeEntry info = (AttendeeEntry) other;
            // Email matched already through getSyncId; name, type and status must also agree, with
            // two nulls counting as equal. Relationship is not compared.
            return TextUtils.equals(info.getName(), name)
                && ((type != null && type.equals(info.getType())) || (type == null && info.getType() == null))
                && ((status != null && status.equals(info.getStatus())) || (status == null && info.getStatus() == null));
        }
        return false;
    }


    @Override
    public String getVersionOf(String syncId)
    {
        return null;
    }


    @Override
    public boolean isSameEntity(CalendarSource other) throws Exception
    {
        // isCompatible fails first for null or non-attendee sources, so getSyncId is never called
        // on them.
        return isCompatible(other) && getSyncId().equals(other.getSyncId());
    }


    @Override
    public String getName()
    {
        return name;
    }


    @Override
    public Integer getStatus()
    {
        return status;
    }


    @Override
    public int getSyncState()
    {
        return syncState;
    }


    public void remove()
    {
        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
        removed = true;
    }


    @Override
    public String getEmail()
    {
        return email;
    }


    @Override
    public boolean releaseResources()
    {
        return false;
    }


    @Override
    public Integer getRelationship()
    {
        return relationship;
    }


    @Override
    public String getSyncId() throws Exception
    {
        // A null email is concatenated as the text null, so two attendees without an email share
        // one id.
        return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
    }
}
