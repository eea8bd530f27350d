/*
 * Gathers the calendar provider's column names and content URIs under nested types. The
 * platform-version flags are computed once, at class load, from Build.VERSION.SDK_INT.
 */
package calendar;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;


/**
 * Android's calendar contract (android.provider.CalendarContract) under the names that the sync code uses. Where the platform has a
 * name, the value is the platform's; what it lacks is written here.
 */
public class CalendarContractCompat
{
	/**
	 * Android before Ice Cream Sandwich, where rows are deleted through their id in the URI.
	 */
	public static final boolean IS_PRE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Android before Froyo, whose events take no account columns.
	 */
	public static final boolean IS_LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;

	/**
	 * When true, dirty and deleted rows are read as unchanged; the sync honours local changes.
	 */
	public static final boolean READ_ONLY = false;

	/**
	 * The same switch as {@link #READ_ONLY} under the name EventSyncEntry reads.
	 */
	public static final boolean isSyncAdapter = READ_ONLY;


	/**
	 * Account and dirty columns, taken from the platform's Events constants.
	 */
	public interface SyncColumns
	{
		String ACCOUNT_NAME = CalendarContract.Events.ACCOUNT_NAME;
		String ACCOUNT_TYPE = CalendarContract.Events.ACCOUNT_TYPE;
		String DIRTY = CalendarContract.Events.DIRTY;
	}


	/**
	 * UidColumns.UID and SyncIdColumns.UID share a name but hold different columns: SYNC_DATA1
	 * here, ORIGINAL_SYNC_ID there. Which one code gets depends on the interface it names or
	 * implements.
	 */
	public interface UidColumns
	{
		/**
		 * The sync column that holds an event's stamp (its uid in the sync code), never the visible title.
		 */
		String UID = CalendarContract.Events.SYNC_DATA1;
	}


	public interface SyncIdColumns
	{
		String ORIGINAL_SYNC_ID = CalendarContract.Events.ORIGINAL_SYNC_ID;

		/**
		 * A detached instance stores the sync id of its event here.
		 */
		String UID = ORIGINAL_SYNC_ID;
	}


	/**
	 * Implements UidColumns, so UID and STAMP here both name SYNC_DATA1, not ORIGINAL_SYNC_ID.
	 */
	public static final class Events implements UidColumns
	{
		public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;

		/**
		 * The column EventWriter writes the stamp to: the stamp column {@link UidColumns#UID}.
		 */
		public static final String STAMP = UID;

		public static final String ACCESS_LEVEL = CalendarContract.Events.ACCESS_LEVEL;
		public static final String AVAILABILITY = CalendarContract.Events.AVAILABILITY;
		/**
		 * The same column as SyncIdColumns.ORIGINAL_SYNC_ID, repeated so that Events alone names
		 * it.
		 */
		public static final String ORIGINAL_SYNC_ID = CalendarContract.Events.ORIGINAL_SYNC_ID;
	}


	public static final class Reminders
	{
		/**
		 * These platform URIs carry no sync-adapter query parameters.
		 */
		public static final Uri CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;
	}


	public static final class Attendees
	{
		public static final Uri CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;
	}
}
