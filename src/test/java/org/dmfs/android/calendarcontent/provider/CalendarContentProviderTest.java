/*
 * Checks the catalog content provider through ContentResolver queries and the contract helpers,
 * with the content API served by a local server. start() is public so the analytics tests can
 * share the same setup. Sections are filled by a queued download, so await polls a sections URI
 * until it has rows, while item URIs under those sections are then queried directly. column and id
 * read cursors by column name, and the remaining tests cover starring, popular items, icon
 * caching, subscriptions written into Android's calendar provider, and the payment status.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;

import com.android.providers.calendar.CalendarProvider;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Icon;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscriptionId;
import org.dmfs.android.calendarcontent.secrets.ISecretProvider;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;


/**
 * The catalog provider as a caller uses it, against the local stand-in of the content API.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarContentProviderTest
{
	private Application app;
	private ContentResolver resolver;
	private LocalServer server;


	@Before
	public void setUp() throws Exception
	{
		// A new server for each test, stopped in tearDown. Every test depends on it for catalog
		// data.
		server = start();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}


	/**
	 * Does the device's part (the permissions the user grants, Android's calendar provider), creates the catalog provider and starts
	 * the stand-in server where the app's settings point, with the app's API token.
	 */
	public static LocalServer start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The permissions a user would grant. Subscriptions need the calendar ones to write into
		// Android's calendar provider.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// Android's calendar provider is registered under its usual authority, so subscriptions
		// have somewhere to create calendars.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(CalendarContentProvider.class, app.getPackageName() + ".calendarcontentprovider");
		// Runs the work the providers posted to the main thread while being created, before any
		// test queries them.
		shadowOf(Looper.getMainLooper()).idle();
		LocalServer server = LocalServer.start(new File("stubs/localserver/data"), 18093);
		// Requests to the API and analytics hosts are sent to this server instead.
		server.route("api.teldavo.com");
		server.route("analytics.teldavo.com");
		server.setApiToken(apiToken());
		return server;
	}


	/**
	 * The API token that the app's setting holds.
	 */
	public static String apiToken()
	{
		// A new random token works because the secret is created for that same token and unlocked
		// with it.
		RandomSecurityToken token = new RandomSecurityToken();
		Secret secret = SecretProvider.INSTANCE.getTokenSecret(RuntimeEnvironment.getApplication(), ISecretProvider.KEY_API_TOKEN, token);
		secret.unlock(RuntimeEnvironment.getApplication(), token);
		return secret.getValue();
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	@Test
	public void browseRootPageSubPageAndItems() throws Exception
	{
		// Item 0 stands for the root page. Its sections arrive only after the queued download, so
		// the query is polled.
		Cursor sections = await(ContentItem.getSectionContentUri(app, 0));
		assertEquals(Arrays.asList("Holidays", "Browse"), column(sections, "title"));

		// Items of a section are queried once, with no waiting, because they arrive with the
		// sections that were awaited.
		Cursor items = resolver.query(Section.getItemContentUri(app, id(sections, "title", "Holidays")), null, null, null, null);
		assertEquals(Arrays.asList("US holidays", "German holidays"), column(items, "title"));
		assertEquals(Arrays.asList("calendar", "calendar"), column(items, "type"));
		assertEquals(Arrays.asList("US", "DE"), column(items, "country"));
		// US holidays has no subtitle, and column keeps the null in place.
		assertEquals(Arrays.asList(null, "Feiertage"), column(items, "subtitle"));

		Cursor pages = resolver.query(Section.getItemContentUri(app, id(sections, "title", "Browse")), null, null, null, null);
		assertEquals(Arrays.asList("Football", "Weather", "TV"), column(pages, "title"));
		long football = id(pages, "title", "Football");
		Cursor item = resolver.query(ContentItem.getItemContentUri(app, football), null, null, null, null);
		assertEquals(Arrays.asList("page"), column(item, "type"));

		// A page item has sections of its own, downloaded on first request, so they are awaited
		// like the root's.
		Cursor teams = await(ContentItem.getSectionContentUri(app, football));
		assertEquals(Arrays.asList("Teams"), column(teams, "title"));
		items = resolver.query(Section.getItemContentUri(app, id(teams, "title", "Teams")), null, null, null, null);
		assertEquals(Arrays.asList("Chicago Bears"), column(items, "title"));
	}


	@Test
	public void starAndUnstarItems() throws Exception
	{
		long holidays = calendarItem("US holidays");
		// setStarred returns the number of rows changed: 1 for a calendar item.
		assertEquals(1, ContentItem.setStarred(app, holidays, true));
		assertEquals(Arrays.asList("US holidays"), column(resolver.query(ContentItem.getStarredItemsContentUri(app), null, null, null, null), "title"));
		assertEquals(1, ContentItem.setStarred(app, holidays, false));
		assertEquals(0, resolver.query(ContentItem.getStarredItemsContentUri(app), null, null, null, null).getCount());

		// only calendars are starred, and only "starred" may change
		Cursor pages = resolver.query(Section.getItemContentUri(app, id(await(ContentItem.getSectionContentUri(app, 0)), "title", "Browse")), null,
			null, null, null);
		// A page is not a calendar, so starring it changes 0 rows.
		assertEquals(0, ContentItem.setStarred(app, id(pages, "title", "Football"), true));
		ContentValues title = new ContentValues();
		title.put("title", "renamed");
		try
		{
			// Changing any column other than starred is rejected with
			// UnsupportedOperationException.
			resolver.update(ContentItem.getItemContentUri(app, holidays), title, null, null);
			fail("title updated");
		}
		catch (UnsupportedOperationException e)
		{
			// expected
		}
	}


	@Test
	public void mostPopularOfTheDevicesLocation()
	{
		// The argument 2 limits the result to two items.
		Cursor popular = resolver.query(ContentItem.getMostPopularContentUri(app, 2), null, null, null, null);
		assertEquals(Arrays.asList("Football", "Weather"), column(popular, "title"));
	}


	@Test
	public void iconDownloadedThenFromCache() throws Exception
	{
		Cursor item = resolver.query(ContentItem.getItemContentUri(app, calendarItem("US holidays")), null, null, null, null);
		item.moveToFirst();
		long icon = item.getLong(item.getColumnIndex("icon_id"));
		try
		{
			// Without permission to download, an icon that is not cached yet throws
			// FileNotFoundException.
			Icon.getIcon(app, icon, false);
			fail("icon served before its download");
		}
		catch (FileNotFoundException e)
		{
			// expected
		}
		byte[] downloaded = read(Icon.getIcon(app, icon, true));
		// Bytes 1 to 3 of a PNG file's signature read "PNG".
		assertEquals("PNG", new String(downloaded, 1, 3, "US-ASCII"));
		// The second read does not download and must give the same bytes, so the icon came from
		// the cache.
		assertTrue(Arrays.equals(downloaded, read(Icon.getIcon(app, icon, false))));
	}


	@Test
	public void subscribeRenameAndUnsubscribe() throws Exception
	{
		// Creates both the subscription row and a calendar in Android's calendar provider under
		// the app's account type.
		Uri subscription = SubscribedCalendars.addCalendar(app, calendarItem("US holidays"), "US holidays", 0xffc82828);
		assertEquals(Arrays.asList("US holidays"), column(androidCalendars(), Calendars.CALENDAR_DISPLAY_NAME));
		Cursor subscribed = resolver.query(SubscribedCalendars.getContentUri(app), null, null, null, null);
		String url = column(subscribed, "url").get(0);
		// The feed URL points at the local server's port, and its query starts with
		// src=catalog&u=.
		assertTrue(url, url.startsWith("http://127.0.0.1:18093/calendars/us-holidays.ics?src=catalog&u="));

		ContentValues values = new ContentValues();
		values.put(SubscribedCalendars.CALENDAR_NAME, "Holidays");
		values.put(SubscribedCalendars.CALENDAR_COLOR, 0xff2060c0);
		assertTrue(SubscribedCalendars.updateCalendar(app, subscription, values));
		Cursor calendars = androidCalendars();
		assertEquals(Arrays.asList("Holidays"), column(calendars, Calendars.CALENDAR_DISPLAY_NAME));
		// 0xff2060c0 is a negative int in Java, so the expected string is its signed decimal form,
		// which is how the calendar column reads back as a string.
		assertEquals(Arrays.asList(String.valueOf(0xff2060c0)), column(calendars, Calendars.CALENDAR_COLOR));

		assertTrue(SubscribedCalendars.delCalendar(app, subscription));
		// Unsubscribing removes the Android calendar as well.
		assertEquals(0, androidCalendars().getCount());
	}


	@Test
	public void paymentStatusAndFreeTrial() throws Exception
	{
		// Before any subscription, the status table holds one row with processor "None".
		assertEquals(Arrays.asList("None"), column(paymentStatus(), "payment_processor"));

		// a page that needs a subscription stores its id; unpaid, there is no status until a free trial starts
		await(ContentItem.getSectionContentUri(app, 3));
		assertEquals("com.teldavo.subscription.google.weather", SubscriptionId.getSubscriptionId(app));
		assertEquals(0, paymentStatus().getCount());

		long start = System.currentTimeMillis();
		PaymentStatus.enableFreeTrial(app);
		Cursor status = paymentStatus();
		assertEquals(Arrays.asList("FreeTrial"), column(status, "payment_processor"));
		long expiry = Long.parseLong(column(status, "expiration_time").get(0));
		// The expiry must fall one hour (3600000 ms) after the enableFreeTrial call, between start
		// + 1 h and now + 1 h.
		assertTrue(expiry >= start + 3600000L && expiry <= System.currentTimeMillis() + 3600000L);
	}


	private Cursor paymentStatus()
	{
		return resolver.query(PaymentStatus.getContentUri(app), null, null, null, null);
	}


	private Cursor androidCalendars()
	{
		// Only calendars of the app's account type count, so calendars from other accounts are
		// ignored. The type's string is looked up by resource name.
		return resolver.query(Calendars.CONTENT_URI, null, Calendars.ACCOUNT_TYPE + "=?",
			new String[] { app.getString(app.getResources().getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", app.getPackageName())) },
			null);
	}


	/**
	 * Finds a calendar item by title in the root's "Holidays" section, waiting for the root's
	 * sections first.
	 */
	private long calendarItem(String title) throws InterruptedException
	{
		Cursor sections = await(ContentItem.getSectionContentUri(app, 0));
		return id(resolver.query(Section.getItemContentUri(app, id(sections, "title", "Holidays")), null, null, null, null), "title", title);
	}


	/**
	 * Queries the given sections URI until the queued download has filled it.
	 */
	private Cursor await(Uri uri) throws InterruptedException
	{
		// Up to 100 tries at 50 ms, five seconds in all. A null or empty cursor counts as not
		// downloaded yet.
		for (int i = 0; i < 100; ++i)
		{
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				return cursor;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing downloaded for " + uri);
	}


	/**
	 * Rewinds to before the first row, so it works on a cursor that has already been read, which
	 * id does right after. Null values are kept.
	 */
	private static List<String> column(Cursor cursor, String column)
	{
		List<String> result = new ArrayList<>();
		for (cursor.moveToPosition(-1); cursor.moveToNext(); )
		{
			result.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
		}
		return result;
	}


	private static long id(Cursor cursor, String column, String value)
	{
		// If the value appears more than once, the first match is used.
		int index = column(cursor, column).indexOf(value);
		assertFalse(value + " missing", index < 0);
		// column left the cursor past its last row, so it is moved back to the matching row before
		// _id is read.
		cursor.moveToPosition(index);
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}


	private static byte[] read(AssetFileDescriptor file) throws Exception
	{
		// not closed: Robolectric's ParcelFileDescriptor.close needs java.io opened to it
		return file.createInputStream().readAllBytes();
	}
}
