/*
 * Builds reminder insert and delete operations for one event and appends them to a shared batch.
 * Callers pick a row with setRowId or rely on the last operation this helper added. They call
 * deleteAlarm or insertAlarm to create a builder, then addToBatch to build it and record its batch
 * index. When the owning event is inserted in the same batch, setBackReference makes inserts take
 * event_id from that earlier result.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import app.batch.BatchOperations;
import calendar.CalendarContractCompat;

import java.io.IOException;

public class AlarmOperation
{
    private final BatchOperations batch;
    private final long eventId;
    private long rowId;
    private final Uri uri;
    private ContentProviderOperation.Builder builder;
    /**
     * Index in the batch of the last operation added through this helper; it is -1 until
     * addToBatch runs.
     */
    private int resultIndex = -1;
    private int referenceIndex = -1;


    protected void setBackReference(int backReference)
    {
        referenceIndex = backReference;
    }


    protected AlarmOperation(String accountName, String accountType, long eventId, BatchOperations batch)
    {
        this(accountName, accountType, eventId, -1, batch);
    }


    protected AlarmOperation(String accountName, String accountType, long eventId, long rowId, BatchOperations batch)
    {
        this.batch = batch;
        // The account parameters and the caller_is_syncadapter flag let the provider treat these
        // writes as coming from the sync adapter.
        this.uri = CalendarContractCompat.Reminders.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContractCompat.SyncColumns.ACCOUNT_NAME, accountName)
            .appendQueryParameter(CalendarContractCompat.SyncColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
        this.eventId = eventId;
        this.rowId = rowId;
    }


    protected void setRowId(long alarmId)
    {
        rowId = alarmId;
    }


    public ContentProviderOperation.Builder deleteAlarm() throws IOException
    {
        builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
        if (rowId != -1)
        {
            builder.withSelection("_id=?", new String[] { String.valueOf(rowId) });
        }
        else if (resultIndex != -1)
        {
            // The placeholder argument is replaced by the result of the operation at resultIndex,
            // so this deletes a row inserted earlier in the same batch.
            builder.withSelection("_id=?", new String[] { "-1" });
            builder.withSelectionBackReference(0, resultIndex);
        }
        else
        {
            throw new IOException("No alarm to remove set!");
        }
        // Clearing the row id lets an insertAlarm follow this delete without throwing.
        rowId = -1;
        return builder;
    }


    public ContentProviderOperation.Builder insertAlarm(int minutes, int method) throws IOException
    {
        // A row id that is still set means a delete is pending for it, so inserts need it cleared
        // first.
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
        builder.withValue("minutes", minutes);
        builder.withValue("method", method);
        return builder;
    }


    public void addToBatch()
    {
        // Must follow deleteAlarm or insertAlarm, since builder is null before either runs.
        batch.add(builder.build());
        resultIndex = batch.getOperationCount() - 1;
    }
}
