/*
 * Builds attendee insert and delete operations for one event and appends them to a shared batch.
 * Callers set a row with setRowId and call deleteAttendee or insertAttendee to obtain a builder.
 * They add any column values, then call addToBatch, which builds the operation and records its
 * batch index. For an event inserted in the same batch, setBackReference makes inserts take
 * event_id from that earlier operation.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import app.batch.BatchOperations;
import calendar.CalendarContractCompat;

import java.io.IOException;

public class AttendeeOperation
{
    private final BatchOperations batch;
    private final long eventId;
    private long rowId;
    private final Uri uri;
    private ContentProviderOperation.Builder builder;
    private int resultIndex = -1;
    /**
     * Batch index whose result supplies event_id for inserts; -1 means the fixed eventId is used.
     */
    private int referenceIndex = -1;


    protected void setBackReference(int backReference)
    {
        referenceIndex = backReference;
    }


    protected AttendeeOperation(String accountName, String accountType, long eventId, BatchOperations batch)
    {
        this(accountName, accountType, eventId, -1, batch);
    }


    protected AttendeeOperation(String accountName, String accountType, long eventId, long rowId, BatchOperations batch)
    {
        this.batch = batch;
        this.uri = CalendarContractCompat.Attendees.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContractCompat.SyncColumns.ACCOUNT_NAME, accountName)
            .appendQueryParameter(CalendarContractCompat.SyncColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
        this.eventId = eventId;
        this.rowId = rowId;
    }


    protected void setRowId(long attendeeId)
    {
        rowId = attendeeId;
    }


    public ContentProviderOperation.Builder deleteAttendee() throws IOException
    {
        builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
        if (rowId != -1)
        {
            builder.withSelection("_id=?", new String[] { String.valueOf(rowId) });
        }
        else if (resultIndex != -1)
        {
            // The placeholder argument is replaced by the result of the operation at resultIndex,
            // which targets a row inserted earlier in this batch.
            builder.withSelection("_id=?", new String[] { "-1" });
            builder.withSelectionBackReference(0, resultIndex);
        }
        else
        {
            throw new IOException("No attendee to remove set!");
        }
        // Resetting the row id lets insertAttendee follow the delete.
        rowId = -1;
        return builder;
    }


    public ContentProviderOperation.Builder insertAttendee() throws IOException
    {
        if (rowId != -1)
        {
            throw new IOException("reference already set");
        }
        builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);
        if (referenceIndex == -1)
        {
            builder.withValue("event_id", eventId);
        }
        else
        {
            builder.withValueBackReference("event_id", referenceIndex);
        }
        // Only event_id is set here, so the caller fills the attendee columns on the returned
        // builder before addToBatch.
        return builder;
    }


    public void addToBatch()
    {
        batch.add(builder.build());
        // Records where this operation landed, so a later deleteAttendee without a row id can
        // refer to it.
        resultIndex = batch.getOperationCount() - 1;
    }
}
