/*
 * Runs the app's components inside a Robolectric test and drives them the way the system would.
 * start sets up permissions, a local server and the calendar provider, instantiates every
 * component the manifest declares, then reads and writes through the app's providers and prints
 * what they hold. The binders of the bound services are kept in a map by class name so that
 * runRequestedSyncs can reach the sync adapter later; it must therefore run after the service loop
 * in start. print dumps any provider table to standard output, apiToken obtains the token value
 * handed to the server, and load turns a manifest component name into its class.
 */
package com.teldavo.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.secrets.ISecretProvider;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract;
import org.dmfs.android.webcalsdk.provider.WebCalContract.WebCals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;


/**
 * The start: does the host's part (Android's, here Robolectric's) for the app and no more. It starts the stand-in server (stubs/) with
 * its data set, registers the stand-in calendar provider, creates each provider, service and receiver that the manifest declares, binds
 * the services and runs the syncs that the app requests, as Android's sync manager would. As the README's example it then uses the
 * providers the way another app or the app's UI would (browse the catalog, subscribe a catalog calendar and a webcal feed, read a feed)
 * and prints what the providers and the calendar store hold.
 * <p>
 * Run it with {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	/**
	 * The one application whose package manager, content resolver and permissions every step uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in start's service loop, keyed by the manifest's service class name;
	 * runRequestedSyncs looks adapters up here, so a service that was not bound yet yields a null
	 * binder.
	 */
	private final Map<String, IBinder> binders = new HashMap<>();


	@Test
	public void start() throws Exception
	{
		// the host: the user's grants, the servers the app talks to, Android's calendar provider
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// The server is running before any provider or service below is created; server.url later
		// builds the feed address on it.
		LocalServer server = LocalServer.start(new File("stubs/localserver/data"), 18093);
		server.route("api.teldavo.com");
		server.route("analytics.teldavo.com");
		// Registered under CalendarContract.AUTHORITY so that the syncs and the final calendar and
		// event prints have a calendar store to use.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);

		// The flags fill exactly the three arrays the loops below walk: providers, services and
		// receivers.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
			PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
		System.out.println("started " + app.getPackageName() + " with the stand-in server at " + server.url("/"));
		for (ProviderInfo provider : info.providers)
		{
			// create(provider) passes the manifest's ProviderInfo, so each provider is attached
			// under its declared authority before the queries below.
			Robolectric.buildContentProvider(load(provider)).create(provider);
			System.out.println("provider " + provider.authority);
		}
		for (ServiceInfo service : info.services)
		{
			Service instance = Robolectric.buildService(load(service)).create().get();
			// The intent names the service class explicitly; the binder that onBind returns is
			// what runRequestedSyncs later calls startSync on.
			binders.put(service.name, instance.onBind(new Intent().setClassName(app, service.name)));
			System.out.println("service " + service.name + " bound");
		}
		for (ComponentInfo receiver : info.receivers)
		{
			// Receivers are only printed; the boot broadcast below is delivered when the main
			// looper is idled.
			System.out.println("receiver " + receiver.name);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling runs the work queued on the main looper, including the broadcast, before the
		// token is set and the example begins.
		shadowOf(Looper.getMainLooper()).idle();
		// The token comes from the app's secret provider, read only after all components exist.
		server.setApiToken(apiToken());

		// the example: what another app or the app's UI does
		ContentResolver resolver = app.getContentResolver();
		// Section 0 is used as the catalog's root.
		Uri root = ContentItem.getSectionContentUri(app, 0);
		long catalogCalendar = -1;
		String catalogTitle = null;
		// Polls up to 50 times, 200 ms apart (about 10 seconds at most), because the catalog may
		// not be filled yet; the first item of type calendar in any section wins and ends the
		// loop.
		for (int i = 0; i < 50 && catalogCalendar < 0; ++i)
		{
			Thread.sleep(200);
			try (Cursor sections = resolver.query(root, null, null, null, null))
			{
				// A null cursor just ends this pass, and the next iteration tries again.
				while (sections != null && sections.moveToNext())
				{
					String section = sections.getString(sections.getColumnIndexOrThrow("_id"));
					try (Cursor items = resolver.query(Section.getItemContentUri(app, Long.parseLong(section)), null, null, null, null))
					{
						while (items.moveToNext())
						{
							if (catalogCalendar < 0 && "calendar".equals(items.getString(items.getColumnIndexOrThrow("type"))))
							{
								catalogCalendar = items.getLong(items.getColumnIndexOrThrow("_id"));
								catalogTitle = items.getString(items.getColumnIndexOrThrow("title"));
							}
						}
					}
				}
			}
		}
		print("catalog root sections", root);
		// Here the section id is read from column 0, while the polling loop reads the _id column
		// by name.
		try (Cursor sections = resolver.query(root, null, null, null, null))
		{
			while (sections.moveToNext())
			{
				print("items of section " + sections.getString(sections.getColumnIndexOrThrow("title")), Section.getItemContentUri(app, sections.getLong(0)));
			}
		}
		print("most popular", ContentItem.getMostPopularContentUri(app, 3));
		print("payment status", PaymentStatus.getContentUri(app));
		// If polling never found a calendar item, catalogCalendar stays -1 and no catalog
		// subscription is made.
		if (catalogCalendar >= 0)
		{
			SubscribedCalendars.addCalendar(app, catalogCalendar, catalogTitle, 0xffc82828);
		}
		// The subscription below gets this URL with its http scheme swapped for webcal; the reader
		// URIs keep the http form.
		String feed = server.url("/calendars/berlin-weather.ics");
		WebCals.addCalendar(app, URI.create(feed.replace("http:", "webcal:")), "Weather", 0xff2060c0);
		Uri events = WebCalReaderContract.Events.getEventsUri(app, URI.create(feed), -1);
		// The cursor is closed unread; the one-second wait follows before the reader's calendar
		// and events are printed.
		resolver.query(events, null, null, null, null).close();
		Thread.sleep(1000);
		print("reader calendar", WebCalReaderContract.Calendar.getCalendarUri(app, URI.create(feed)));
		print("reader events", events);

		// Comes after both subscriptions, so any sync they requested is already counted in the
		// status runRequestedSyncs checks.
		runRequestedSyncs();
		print("subscribed catalog calendars", SubscribedCalendars.getContentUri(app));
		print("webcal subscriptions", WebCals.getContentUri(app));
		print("calendar store: calendars", CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars._SYNC_ID);
		print("calendar store: events", CalendarContract.Events.CONTENT_URI, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
			CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE);
		server.stop();
	}


	/**
	 * The sync manager's part: each account that is syncable for the calendar authority and has a sync requested or scheduled is synced
	 * through the binder of the service that declares the sync adapter, until no new sync is requested. A round that the adapter refuses
	 * as already in progress is started again after a short wait and does not count as handled.
	 */
	private void runRequestedSyncs() throws Exception
	{
		// Every service of this package that handles the SyncAdapter action is treated as an
		// adapter; its binder must already be in binders.
		for (ResolveInfo adapterService : app.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), 0))
		{
			ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(binders.get(adapterService.serviceInfo.name));
			for (Account account : AccountManager.get(app).getAccounts())
			{
				// The status object is read again at every loop test, so requests made during a
				// round keep the loop going.
				ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY, true);
				int handled = 0;
				// A round runs while fewer than 3 rounds and 50 refusals have passed, the account
				// is syncable, and either there are more requests than handled or, in round 0
				// only, a periodic sync exists. Example: with 2 requests before round 0, an
				// accepted round sets handled to 2, and the loop ends unless another request came
				// meanwhile.
				for (int round = 0, refused = 0; round < 3 && refused < 50 && ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) > 0
					&& (status.syncRequests > handled || round == 0 && !ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).isEmpty());)
				{
					// Taken before the sync, so a request that this sync itself makes leaves
					// syncRequests above handled and starts another round.
					int requests = status.syncRequests;
					CompletableFuture<SyncResult> finished = new CompletableFuture<>();
					// Only startSync runs as the system uid; the uid is restored right after so
					// that later calls run as the app again.
					ShadowBinder.setCallingUid(Process.SYSTEM_UID);
					adapter.startSync(new ISyncContext.Stub()
					{
						@Override
						public void sendHeartbeat()
						{
						}


						@Override
						public void onFinished(SyncResult result)
						{
							finished.complete(result);
						}
					}, CalendarContract.AUTHORITY, account, new Bundle());
					ShadowBinder.setCallingUid(Process.myUid());
					// Waits at most 120 seconds; a timeout throws and ends start with an
					// exception.
					SyncResult result = finished.get(120, TimeUnit.SECONDS);
					System.out.println("sync of " + account + ": " + result);
					if (result.syncAlreadyInProgress)
					{
						// the adapter frees its sync thread only after onFinished has returned: start the round again after a short wait
						++refused;
						Thread.sleep(100);
					}
					else
					{
						// Only requests counted before this round are marked handled.
						handled = requests;
						++round;
					}
				}
			}
		}
	}


	/**
	 * An empty projection asks for all columns; NULL and BLOB cells are skipped, so rows may list
	 * different columns, and a null cursor prints only the heading.
	 */
	private void print(String title, Uri uri, String... projection)
	{
		System.out.println(title + " (" + uri + "):");
		try (Cursor cursor = app.getContentResolver().query(uri, projection.length == 0 ? null : projection, null, null, null))
		{
			while (cursor != null && cursor.moveToNext())
			{
				StringBuilder row = new StringBuilder("  ");
				for (int i = 0; i < cursor.getColumnCount(); ++i)
				{
					if (cursor.getType(i) != Cursor.FIELD_TYPE_NULL && cursor.getType(i) != Cursor.FIELD_TYPE_BLOB)
					{
						row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
					}
				}
				System.out.println(row);
			}
		}
	}


	/**
	 * A fresh token is used both to fetch the API-token secret and to unlock it; the value is read
	 * only after unlock.
	 */
	private String apiToken()
	{
		RandomSecurityToken token = new RandomSecurityToken();
		Secret secret = SecretProvider.INSTANCE.getTokenSecret(app, ISecretProvider.KEY_API_TOKEN, token);
		secret.unlock(app, token);
		return secret.getValue();
	}


	/**
	 * The unchecked cast lets buildContentProvider and buildService infer their type; a manifest
	 * name with no class on the classpath throws ClassNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Class<T> load(ComponentInfo component) throws ClassNotFoundException
	{
		return (Class<T>) Class.forName(component.name);
	}
}
