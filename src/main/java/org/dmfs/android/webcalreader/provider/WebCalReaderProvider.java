package org.dmfs.android.webcalreader.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import app.stream.filter.FilterException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.message.BasicHeader;

import dav.errors.DavException;
import dav.errors.DavFailure;
import dav.errors.ReadOnlyException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mail.mime.ComponentFactory;
import mail.mime.UnfoldingInputStream;

import match.MatchTarget;
import match.Matcher;

import org.dmfs.android.webcalreader.provider.WebCalReaderContract.Calendar;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract.CalendarColumns;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract.Events;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.webcal.WebCalSource;

import prefix.PrefixMatcher;

import scan.ScanEngine;
import scan.ScanResult;

import tagrange.TagRange;
import tagrange.TagRangeDescriptor;
import tagrange.simple.SimpleTagRangeDescriptor;

import util.log.Logger;

/**
 * A {@link ContentProvider} that downloads and caches webcal feeds in a local database and lets you evaluate them
 * in the calling context. This is useful when displaying the feed's information inside another app.
 * <p>
 * For detailed usage information see {@link WebCalReaderContract}.
 * </p>
 * 
 * @see WebCalReaderContract
 */
public final class WebCalReaderProvider extends ContentProvider
{

	private final static Matcher<?> startProperty = new PrefixMatcher("DTSTART");
	private final static Matcher<?> endProperty = new PrefixMatcher("DTEND");
	private final static Matcher<?> summaryProperty = new PrefixMatcher("SUMMARY");
	private final static Matcher<?> descriptionProperty = new PrefixMatcher("DESCRIPTION");
	private final static Matcher<?> locationProperty = new PrefixMatcher("LOCATION");
	
	private final static int EVENTS_URI = 1;
	private final static int WEBCAL_URI = 2;
	
	/**
	 * URLs with a download currently queued or running; shared by all provider instances so the
	 * same feed is never fetched twice at once.
	 */
	private final static Set<String> loadingUrls = Collections.synchronizedSet(new HashSet<String>());
	
	private WebCalDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private ContentUriFactory uriFactory;
	private UriMatcher uriMatcher;
	private ContentResolver contentResolver;
	private Executor executor;
	
	//
	// delete is unsupported
	//
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("delete not allowed");
	}
	
	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case WEBCAL_URI:
			{
				return "vnd.android.cursor.item/vnd.org.dmfs.webcalreader.calendar";
			}
			
			case EVENTS_URI:
			{
				return "vnd.android.cursor.dir/vnd.org.dmfs.webcalreader.events";
			}
			
			default:
			{
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
	}
	
	//
	// insert is unsupported
	//
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("insert not allowed");
	}
	
	@Override
	public boolean onCreate()
	{
		Context ctx = getContext();
		contentResolver = ctx.getContentResolver();
		dbHelper = new WebCalDatabaseHelper(ctx);
		// The helper passes no file name, so this is an in-memory database and all cached events
		// are lost when the process ends.
		database = dbHelper.getWritableDatabase();
		uriFactory = WebCalReaderContract.getUriProvider(ctx);
		
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "*" matches one segment, which is why the feed URL is passed as a single encoded path
		// segment.
		uriMatcher.addURI(uriFactory.authority, "events/*", EVENTS_URI);
		uriMatcher.addURI(uriFactory.authority, "calendar/*", WEBCAL_URI);
		
		// background executor for calendar downloads, idle threads time out after 5 minutes
		executor = new ThreadPoolExecutor(1, 4, 300, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		// register the VCALENDAR component class
		ComponentFactory.addComponent("VCALENDAR", VCalendar.class);
		
		return true;
	}
	
	@Override
	public Cursor query(final Uri uri, final String[] projection, String selection, 
			String[] selectionArgs, String sortOrder)
	{
		final long now = System.currentTimeMillis();
		Cursor c;
		
		switch (uriMatcher.match(uri))
		{
			case WEBCAL_URI:
			{
				String url = uri.getLastPathSegment();
				if (url.startsWith("webcal"))
				{
					url = "http" + url.substring("webcal".length());
				}
				// Runs the feed check on the calling thread; the result row always has _id 0.
				c = buildCalendarInfoCursor(url, true);
				break;
			}
			
			case EVENTS_URI:
			{
				final String url;
				String path = uri.getLastPathSegment();
				if (path.startsWith("webcal"))
				{
					url = "http" + path.substring("webcal".length());
				}
				else
				{
					url = path;
				}
				// Also refreshes the feed's atime, which keeps this feed out of the ten-minute
				// cleanup triggers.
				final long calendarId = getOrInsertUrlId(url);
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				queryBuilder.setTables("events");
				queryBuilder.appendWhere("calendar_id=" + calendarId);
				queryBuilder.setStrict(true);
				if (sortOrder == null)
				{
					sortOrder = Events.DEFAULT_SORT_ORDER;
				}
				// Returns the events currently cached; a download, if needed, only runs afterwards
				// and signals through notifyChange.
				c = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
				
				final boolean forceReload;
				// check if we should load the url
				int maxAge;
				try
				{
					maxAge = Integer.parseInt(uri.getQueryParameter(WebCalReaderContract.PARAM_MAX_AGE));
					// Values below one minute are raised to 60000 ms; a missing or unparsable
					// value ends in the catch and uses 900000 ms (15 minutes).
					maxAge = Math.max(maxAge, 60000);
				}
				catch (Exception e)
				{
					// default = 15min
					maxAge = 900000;
				}
				
				long lastdownload = WebCalResource.fromUri(getContext(), Uri.parse(url)).getLastDownload();
				// Loads when the cache is older than maxAge, e.g. last download 20 minutes ago
				// with the 15 minute default, or when no events are cached and the last attempt
				// was over a minute ago. Only the first case sets forceReload.
				if ((forceReload = (maxAge + lastdownload < now)) || ((c.getCount() == 0) && (lastdownload < now - DateUtils.MINUTE_IN_MILLIS)))
				{
					// Check and add happen under one lock so two queries can't both schedule the
					// same URL.
					synchronized (loadingUrls)
					{
						// don't schedule the same download multiple times, check if a download for the given URL is already running
						if (!loadingUrls.contains(url))
						{
							loadingUrls.add(url);
							executor.execute(new Runnable()
							{
								@Override
								public void run()
								{
									List<String> headers = uri.getQueryParameters(WebCalReaderContract.PARAM_CUSTOM_HEADER);
									Header[] headerObjs = null;
									if (headers != null)
									{
										headerObjs = new Header[headers.size()];
										int i = 0;
										for (String header : headers)
										{
											// Limit 2 splits only at the first colon, so
											// "X-Token:a:b" keeps "a:b" as the value, and a header
											// without a colon gets an empty value.
											String[] nameAndValue = header.split(":", 2);
											headerObjs[i++] = new BasicHeader(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
										}
									}
									try
									{
										// loadCalendar returns true when it read the disk cache;
										// only then, and only if the data was stale, is a forced
										// network reload done.
										if (loadCalendar(url, calendarId, false, headerObjs) && forceReload)
										{
											// the data came from the cache and may be outdated, notify listeners
											// about the cached data first and reload afterwards
											Cursor c = database.query("events", null, "calendar_id=" + calendarId, null, null, null, null);
											int count = c.getCount();
											c.close();
											if (count > 0)
											{
												contentResolver.notifyChange(uri, null, false);
												Thread.sleep(100); // give the UI some time to start loading
											}
											Logger.info("WebCalReaderProvider", "forcing a reload since the data came from the cache");
											loadCalendar(url, calendarId, true, headerObjs);
										}
										contentResolver.notifyChange(uri, null, false);
									}
									catch (Exception e)
									{
										Logger.error("WebCalReaderProvider", "could't load calendar data", e);
									}
									// Always runs after the load, as exceptions are caught above,
									// so a later query may schedule this URL again.
									loadingUrls.remove(url);
								}
							});
						}
					}
				}
				break;
			}
			
			default:
			{
				throw new UnsupportedOperationException("query not allowed on " + uri);
			}
		}
		if (c != null)
		{
			// Registers the query uri, which matches the uri the download thread notifies.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}
	
	//
	// update is unsupported
	//
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("update not allowed");
	}
	
	/**
	 * Build and execute a query to get the calendar info about the given calendar URL.
	 * <p>
	 * <strong>The executing thread must not be the main thread!</strong>
	 * </p>
	 * 
	 * @param url
	 *            The calendar URL.
	 * @param forceReload
	 *            Whether the calendar data should be downloaded again or not.
	 * @return A {@link Cursor} with a row containing the calendar info or the error, never <code>null</code>.
	 */
	private Cursor buildCalendarInfoCursor(String url, boolean forceReload)
	{
		// Exactly one row is added for every outcome except ReadOnlyException, which leaves the
		// cursor empty.
		MatrixCursor cursor = new MatrixCursor(new String[]
		{ Calendar._ID, Calendar.NAME, Calendar.COLOR, Calendar.ERROR_MSG, Calendar.ERROR_CODE });
		try
		{
			WebCalSource source = new WebCalSource(getContext(), url, forceReload);
			if (source.checkModified())
			{
				// is a valid ics feed
				// build calendar info
				AbstractCalendarResource calendarResource = source.getCalendarResource();
				cursor.addRow(new Object[]
				{ 0, unescapeIcal(calendarResource.getDisplayName()), calendarResource.getColor(), null, Calendar.NO_ERROR });
			}
			else
			{
				// is no valid ics feed
				cursor.addRow(new Object[]
				{ 0, null, null, "not an ics feed", Calendar.ERROR_DATA });
			}
		}
		catch (ClientProtocolException e)
		{
			// connection failed
			cursor.addRow(new Object[]
			{ 0, null, null, "Could not read calendar " + e.getMessage(), Calendar.ERROR_CONNECTION });
		}
		catch (IOException e)
		{
			// connection failed
			cursor.addRow(new Object[]
			{ 0, null, null, "Could not read calendar " + e.getMessage(), Calendar.ERROR_CONNECTION });
		}
		catch (DavFailure f)
		{
			// authentication failure
			cursor.addRow(new Object[]
			{ 0, null, null, "Calendar needs authentication " + f.getMessage(), Calendar.ERROR_AUTHENTICATION });
		}
		catch (ReadOnlyException e)
		{
			// ignored, the cursor is returned without a row
		}
		return cursor;
	}
	
	/**
	 * Drops the property name and parameters up to the first colon, e.g.
	 * "SUMMARY;LANGUAGE=en:Match" becomes "Match"; null, empty or colon-less input is returned as
	 * is.
	 */
	private static String stripPropertyName(String property)
	{
		if (TextUtils.isEmpty(property))
		{
			return property;
		}
		int pos = property.indexOf(':');
		if (pos >= 0)
		{
			property = property.substring(pos + 1);
		}
		return property;
	}

	/**
	 * The TZID parameter of a property, e.g. "Europe/Berlin" for "DTSTART;TZID=Europe/Berlin:20240105T100000", or "UTC" without one.
	 */
	private static String timezoneOf(String property)
	{
		int pos = property.toUpperCase(Locale.ENGLISH).indexOf(";TZID=");
		return pos < 0 ? "UTC" : property.substring(pos + 6).split("[;:]", 2)[0].replace("\"", "");
	}

	/**
	 * Insert events from the given stream and the given calender id into the database.
	 * 
	 * @param database
	 *            The destination database for the new events, existing events of the calendar are removed first.
	 * @param calendarId
	 *            The calendar id of the feeds.
	 * @param contents
	 *            The contents stream of the calendar. An Exception might be thrown if the stream is invalid.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws FilterException
	 */
	private static void insertEvents(SQLiteDatabase database, long calendarId, InputStream contents)
			throws IllegalStateException, IOException, FilterException
	{
		// get system timezone
		String systemTimezone = TimeZone.getDefault().getID();

		ContentValues values = new ContentValues(8);
		Time startTime;
		Time endTime;
		try
		{
			ScanEngine scanner = new ScanEngine(new UnfoldingInputStream(contents));
			// add scanner (parts of individual events)
			TagRangeDescriptor eventRange = new SimpleTagRangeDescriptor("BEGIN:VEVENT\r\n", "END:VEVENT\r\n", scanner, 10);
			eventRange.addKey(startProperty);
			eventRange.addKey(endProperty);
			eventRange.addKey(summaryProperty);
			eventRange.addKey(descriptionProperty);
			eventRange.addKey(locationProperty);
			
			// also scan for single \n which are semi-invalid but likely to occur
			TagRangeDescriptor lfEventRange = new SimpleTagRangeDescriptor("BEGIN:VEVENT\n", "END:VEVENT\n", scanner, 10);
			lfEventRange.addKey(startProperty);
			lfEventRange.addKey(endProperty);
			lfEventRange.addKey(summaryProperty);
			lfEventRange.addKey(descriptionProperty);
			lfEventRange.addKey(locationProperty);
			// scan
			scanner.addMatcher(eventRange);
			scanner.addMatcher(lfEventRange);
			
			// run the scanner
			ScanResult scanResult = scanner.build();
			
			// The old events are deleted only after the scan succeeded, so an unreadable stream
			// leaves the previous events in place.
			Logger.debug("WebCalReaderProvider", "dropping events for calendar " + calendarId + " to re-add them");
			// drop old data
			database.delete("events", "calendar_id=" + calendarId, null);
		
			for (TagRange range : scanResult.tagRanges)
			{
				String timezone;
				
				// extract info
				String dtstart = null;
				String dtend = null;
				String summary = null;
				String description = null;
				String location = null;
				
				// When a key occurs more than once in an event, the last match wins.
				Iterator<MatchTarget<?>> it = range.getKeys().iterator();
				while (it.hasNext())
				{
					MatchTarget target = it.next();
					if (target.getMatcher() == startProperty)
					{
						dtstart = target.toString();
					}
					if (target.getMatcher() == endProperty)
					{
						dtend = target.toString();
					}
					if (target.getMatcher() == summaryProperty)
					{
						summary = target.toString();
					}
					if (target.getMatcher() == descriptionProperty)
					{
						description = target.toString();
					}
					if (target.getMatcher() == locationProperty)
					{
						location = target.toString();
					}
				}
				
				// parse the start time in its TZID, else as UTC
				startTime = new Time(timezoneOf(dtstart));
				startTime.parse(stripPropertyName(dtstart));
				// convert to the system timezone
				if (!startTime.allDay)
				{
					startTime.switchTimezone(systemTimezone);
				}
				
				// without DTEND the event ends at its start; an all-day event then lasts one day below
				if (dtend == null)
				{
					dtend = dtstart;
				}
				endTime = new Time(timezoneOf(dtend));
				endTime.parse(stripPropertyName(dtend));
				if (!endTime.allDay)
				{
					endTime.switchTimezone(systemTimezone);
				}
				
				// an all-day event without duration lasts one day
				if (startTime.toMillis(false) == endTime.toMillis(false))
				{
					if (startTime.allDay)
					{
						endTime.monthDay = endTime.monthDay + 1;
						endTime.normalize(true);
					}
				}
				
				long dtStartTime = startTime.toMillis(false);
				long dtEndTime = endTime.toMillis(false);
				// All-day times are never switched, so their timezone stays "UTC".
				timezone = startTime.timezone;
				
				// build event database entry
				values.clear();
				values.put("calendar_id", calendarId);
				values.put(Events.DESCRIPTION, description != null ? unescapeIcal(stripPropertyName(description)) : null);
				values.put(Events.TITLE, summary != null ? unescapeIcal(stripPropertyName(summary)) : null);
				values.put(Events.LOCATION, location != null ? unescapeIcal(stripPropertyName(location)) : null);
				values.put(Events.DTEND, dtEndTime);
				values.put(Events.DTSTART, dtStartTime);
				values.put(Events.IS_ALLDAY, startTime.allDay ? 1 : 0);
				values.put(Events.TIMZONE, timezone);
						
				// insert data into database
				database.insert("events", null, values);
			}
		}
		finally
		{
			if (contents != null)
			{
				contents.close();
			}
		}
	}
	
	/**
	 * Load the calendar to the local database
	 * <p>
	 * <strong>The executing thread must not be the main thread!</strong> Don't forget to notify content listeners, if
	 * you change the data.
	 * </p>
	 * 
	 * @param urlString
	 *            The calendar URL, as String.
	 * @param calendarId
	 *            The calendar database ID.
	 * @param forceReload
	 *            Whether the data should be reloaded even if it hasn't been changed.
	 * @param headers
	 *            custom HTTP headers
	 * @return <code>true</code> if the data was read from local disk cache, <code>false</code> if it was loaded from
	 *         the web server.
	 * @throws IllegalStateException
	 * @throws ParseException
	 * @throws DavFailure
	 * @throws ReadOnlyException
	 * @throws DavException
	 * @throws IOException
	 */
	private boolean loadCalendar(String urlString, long calendarId, boolean forceReload, Header... headers)
			throws IllegalStateException, ParseException, DavFailure, ReadOnlyException, DavException, IOException
	{
		Logger.debug("WebCalReaderProvider", "loading calendar, forced: " + forceReload);
		WebCalSource source = new WebCalSource(WebCalReaderProvider.this.getContext(), urlString, forceReload);
		// Without a forced reload the local cache is tried first.
		boolean fromCache = !forceReload;
		InputStream contents;
		try
		{
			// use the local cached version unless a reload is forced
			contents = source.fetch(fromCache, headers);
		}
		catch (IOException e)
		{
			// no local cached version available
			contents = source.fetch(headers);
			// The data came from the server after all, so the caller won't force a second
			// download.
			fromCache = false;
		}
		try
		{
			// A failed insert is logged; the return value only says where the stream came from.
			insertEvents(database, calendarId, contents);
		}
		catch (Exception e)
		{
			Logger.error("WebCalReaderProvider", "could not insert the calendar's events", e);
		}
		return fromCache;
	}
	
	/**
	 * Returns the row id for the URL, inserting it if unknown, and in both cases sets atime to the
	 * current time in seconds.
	 */
	private long getOrInsertUrlId(String url)
	{
		Cursor c = database.query("webcalurls", new String[]
		{ CalendarColumns._ID }, "url=?", new String[]
		{ url }, null, null, null);
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			long id = c.getLong(0);
			c.close();
			ContentValues values = new ContentValues(1);
			values.put("atime", System.currentTimeMillis() / 1000);
			// This update fires cache_cleanup_trigger2, which may delete other stale feeds and,
			// via the delete trigger, their events.
			database.update("webcalurls", values, CalendarColumns._ID + "=" + id, null);
			return id;
		}
		c.close();

		ContentValues values = new ContentValues(1);
		values.put("url", url);
		values.put("atime", System.currentTimeMillis() / 1000);
		return database.insert("webcalurls", null, values);
	}
	
	/**
	 * Unescape typical escapes that appear in ICS data.
	 * 
	 * @return The string with the unescaped sequences
	 */
	private static String unescapeIcal(String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return text;
		}
		// Only "\," and "\n" are undone; other ICS escapes remain as they are.
		return text.replace("\\,", ",").replace("\\n", "\n");
	}
	
}
