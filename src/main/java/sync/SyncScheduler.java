/*
 * Schedules a recurring sync of the calendar authority for an account.
 */
package sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.text.format.DateUtils;

import contract.CalendarSyncContract;


/**
 * Schedules the syncs of an account's calendars.
 */
public final class SyncScheduler
{
	/**
	 * Sets up a periodic sync of the calendar authority for the given account.
	 *
	 * @param account
	 *         The account to sync.
	 * @param intervalMillis
	 *         The time between two syncs in milliseconds.
	 * @param extras
	 *         The extras of the sync.
	 */
	public static void schedulePeriodicSync(Account account, long intervalMillis, Bundle extras)
	{
		// addPeriodicSync takes seconds, and the integer division drops any remainder, so 90500 ms
		// becomes 90 s. Android keeps one periodic sync per account, authority and extras, so a
		// second call with equal extras only changes its interval.
		ContentResolver.addPeriodicSync(account, CalendarSyncContract.authority, extras, intervalMillis / DateUtils.SECOND_IN_MILLIS);
	}
}
