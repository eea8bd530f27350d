/*
 * Registers the calendar stub and WebCalProvider with Robolectric, then exercises the WebCals
 * static helpers. After each helper call it checks two things: the rows WebCalProvider returns,
 * and the calendar that CalendarDatabase finds for the subscription URI in the account from
 * WebCalAccountHelper. The account is fetched only after both providers are set up. One test takes
 * a single feed URL through add, disable, re-add, update and delete in that order, because each
 * step builds on the state the previous one left.
 */
package org.dmfs.android.webcalsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.providers.calendar.CalendarProvider;

import org.dmfs.android.webcalsdk.provider.WebCalContract.WebCals;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import account.WebCalAccountHelper;
import calendar.sync.CalendarDatabase;
import calendar.sync.CalendarDatabase.CalendarRecord;


/**
 * Another app subscribes a feed URL through WebCals; each subscription is mirrored into a calendar of the WebCal account.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalProviderTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private Account account;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(WebCalProvider.class, "com.teldavo.demo.webcalprovider");
		account = WebCalAccountHelper.getAccount(context);
	}


	/**
	 * Looks the calendar up by the subscription URI's string in the account from setUp; the test
	 * expects null once the subscription is disabled or deleted.
	 */
	private CalendarRecord calendar(Uri subscription)
	{
		return new CalendarDatabase(context, account.name, account.type).findCalendar(subscription.toString());
	}


	@Test
	public void subscribeRenameDisableAndDelete() throws Exception
	{
		Uri uri = WebCals.addCalendar(context, URI.create("webcal://example.test/a.ics"), "Holidays", 0xff00aa00);
		assertNotNull(uri);
		CalendarRecord record = calendar(uri);
		assertEquals("Holidays", record.displayName);
		assertEquals(0xff00aa00, record.color);
		assertTrue(record.syncEnabled);
		// PeriodicSync.period is in seconds, so 7200 is a two-hour period, expected for the first
		// periodic sync of the account on the calendar authority.
		assertEquals(7200, ContentResolver.getPeriodicSyncs(account, "com.android.calendar").get(0).period);

		// the same url again: the disabled row is enabled again, no second row or calendar
		assertTrue(WebCals.disableCalendar(context, uri));
		assertNull(calendar(uri));
		// The same URI comes back, and the null name still leaves the display name "Holidays" from
		// the first add, as the check below shows.
		assertEquals(uri, WebCals.addCalendar(context, URI.create("webcal://example.test/a.ics"), null, 0xff00aa00));
		try (Cursor rows = context.getContentResolver().query(WebCals.getContentUri(context), null, null, null, null))
		{
			assertEquals(1, rows.getCount());
		}
		assertEquals(1, new CalendarDatabase(context, account.name, account.type).getCalendars().length);
		assertEquals("Holidays", calendar(uri).displayName);

		// Keys are WebCals column names; sync_enabled 0 must turn off syncing of the mirrored
		// calendar, as record.syncEnabled shows afterwards.
		ContentValues values = new ContentValues();
		values.put("calendar_name", "Feiertage");
		values.put("calendar_color", 0xffaa0000);
		values.put("sync_enabled", 0);
		assertTrue(WebCals.updateCalendar(context, uri, values));
		record = calendar(uri);
		assertEquals("Feiertage", record.displayName);
		assertEquals(0xffaa0000, record.color);
		assertFalse(record.syncEnabled);

		assertTrue(WebCals.delCalendar(context, uri));
		assertNull(calendar(uri));
		// Querying the subscription's own URI gives no row after delCalendar, so the row is gone
		// and not only disabled.
		assertEquals(0, context.getContentResolver().query(uri, null, null, null, null).getCount());
	}
}
