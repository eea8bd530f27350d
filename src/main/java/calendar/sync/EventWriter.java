package calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import app.batch.BatchOperations;
import calendar.CalendarContractCompat.Events;
import calendar.CalendarContractCompat.SyncColumns;
import calendar.CalendarContractCompat.SyncIdColumns;
import util.log.Logger;

import java.io.IOException;

import static calendar.CalendarContractCompat.IS_LEGACY;
import static calendar.CalendarContractCompat.IS_PRE_ICS;

/**
 * Builds insert, update and delete operations for a single event.
 */
public class EventWriter
{
	private final long eventId;
	private final Uri contentUri;
	private final String accountName;
	private final String accountType;
	private final long calendarId;
	protected final BatchOperations batch;

	/**
	 * -1 means this writer has no operation that later operations can refer back to. Otherwise it
	 * is the batch index of that operation: the insert, whose result later operations use as the
	 * event's row id, or an update by row id.
	 */
	private int backReference = -1;
	private ContentProviderOperation.Builder pendingOperation;

	private String syncId = null;

	/**
	 * An eventId of -1 means the event has no row id, so it can only be addressed by back reference or
	 * by sync id.
	 */
	protected EventWriter(String accountName, String accountType, long eventId, long calendarId , BatchOperations batch)
	{
		this.batch = batch;
		this.accountName = accountName;
		this.accountType = accountType;
		// Every operation uses this URI, which names the account and marks the caller as a sync
		// adapter.
		this.contentUri = Events.CONTENT_URI.buildUpon()
			.appendQueryParameter(SyncColumns.ACCOUNT_NAME, accountName)
			.appendQueryParameter(SyncColumns.ACCOUNT_TYPE, accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build()
			;
		this.calendarId = calendarId;
		this.eventId = eventId;
	}

	public EventWriter(String accountName, String accountType, String syncId, long calendarId , BatchOperations batch)
	{
		this(accountName,accountType, -1,calendarId,batch);
		this.syncId = syncId;
	}

	public ContentProviderOperation.Builder insert(String vuid, String uid, boolean isException)
		throws IOException
	{
		// An insert is refused once the writer has a row id or a queued operation, so one writer
		// never inserts the same event twice.
		if (eventId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}
		pendingOperation = ContentProviderOperation.newInsert(contentUri).withYieldAllowed(true);

		// The account columns are written only when neither platform flag is set.
		if (!IS_PRE_ICS && !IS_LEGACY)
		{
			pendingOperation.withValue(SyncColumns.ACCOUNT_TYPE, accountType);
			pendingOperation.withValue(SyncColumns.ACCOUNT_NAME, accountName);
		}

		if (vuid != null)
		{
			// The id is stored as URL-safe Base64 without line breaks, so lookups must encode it
			// the same way. isException picks the column it goes into.
			pendingOperation.withValue(isException?SyncIdColumns.UID:"_sync_id", Base64.encodeToString(vuid.getBytes(),Base64.URL_SAFE | Base64.NO_WRAP));
		}

		pendingOperation.withValue(Events.STAMP, uid);
		pendingOperation.withValue("calendar_id", calendarId);
		pendingOperation.withValue(SyncColumns.DIRTY, 0);
		// This is the index this insert will have once committed; its result is the new row id
		// that later operations refer back to.
		backReference = batch.getOperationCount();
		return pendingOperation;
	}

	/**
	 * Call this after insert, update or delete to add the operation to the batch.
	 */
	public void commit()
	{
		this.batch.add(pendingOperation.build());
	}
	
	public ContentProviderOperation.Builder delete() throws IOException
	{
		Logger.verbose("org.dmfs.calendar.EventEditor", "removing event from db " + eventId);
		if (!IS_PRE_ICS || eventId == -1)
		{
			pendingOperation = ContentProviderOperation.newDelete(contentUri).withYieldAllowed(true);
			if (eventId != -1)
			{
				pendingOperation.withSelection(BaseColumns._ID + "=?", new String[]
					{ String.valueOf(eventId) });
			}
			else
			{
				if (backReference != -1)
				{
					// The "-1" argument is only a placeholder. When the batch runs, it is replaced
					// by the result of the operation at backReference.
					pendingOperation.withSelection(BaseColumns._ID + "=?", new String[]
						{ "-1" });
					pendingOperation.withSelectionBackReference(0, backReference);
				}
				else
				{
					throw new IOException("No contact to update set!");
				}
			}
		}
		else if (eventId != -1)
		{
			// On these platforms a row with an id is addressed by appending the id to the URI.
			pendingOperation = ContentProviderOperation.newDelete(ContentUris.withAppendedId(contentUri, eventId)).withYieldAllowed(true);
		}
		return pendingOperation;
	}

	public ContentProviderOperation.Builder update(String vuid, String uid, boolean isException)
		throws IOException
	{
		if (eventId != -1)
		{
			Logger.verbose("org.dmfs.calendar.EventEditor", "update by id " + eventId + " " + vuid);
			pendingOperation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(contentUri, eventId)).withYieldAllowed(true);
			// This is the index this update will have once committed, so later operations can
			// refer back to it.
			backReference = this.batch.getOperationCount();
		}
		else if (backReference != -1)
		{
			pendingOperation = ContentProviderOperation.newUpdate(contentUri).withYieldAllowed(true);
			pendingOperation.withSelection(BaseColumns._ID + "=?", new String[]
				{ "-1" });
			pendingOperation.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(this.syncId))
		{
			pendingOperation = ContentProviderOperation.newUpdate(contentUri).withYieldAllowed(true);

			Logger.verbose("org.dmfs.calendar.EventEditor", "update by source");

			// The row is selected by the sync id this writer was made for, in the column that
			// isException picks.
			pendingOperation.withSelection((isException?SyncIdColumns.UID:"_sync_id") + "=?", new String[]
				{ Base64.encodeToString(this.syncId.getBytes(),Base64.URL_SAFE | Base64.NO_WRAP) });
		}
		else
		{
			throw new IOException("No event to update set!");
		}
		
		// An empty vuid or uid is skipped, so an update never clears a stored value. An insert,
		// by contrast, always writes the uid.
		if(!TextUtils.isEmpty(vuid))
		{
			pendingOperation.withValue(isException?SyncIdColumns.UID:"_sync_id", Base64.encodeToString(vuid.getBytes(),Base64.URL_SAFE | Base64.NO_WRAP));
		}

		if (!TextUtils.isEmpty(uid))
		{
			pendingOperation.withValue(Events.STAMP, uid);
		}
		// Every write marks the row as not dirty.
		pendingOperation.withValue(SyncColumns.DIRTY, 0);
		return pendingOperation;
	}


	public int getBackReference()
	{
		return backReference;
	}
}
