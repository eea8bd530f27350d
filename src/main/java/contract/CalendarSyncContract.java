/*
 * Exposes the calendar provider's authority under the name the sync code reads.
 */
package contract;

import android.provider.CalendarContract;


/**
 * The authority whose syncs write into Android's calendar provider.
 */
public final class CalendarSyncContract
{
	public static final String authority = CalendarContract.AUTHORITY;
}
