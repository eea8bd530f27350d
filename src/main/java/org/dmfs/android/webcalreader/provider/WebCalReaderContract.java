package org.dmfs.android.webcalreader.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cz.msebera.android.httpclient.Header;

import java.net.URI;

/**
 * 
 * A Contentprovider that let's you access Webcal feeds in the apps databases
 * and automatically download and updates them from the internet.
 * <p>
 * You can use this provider to display calendars from the internet inside other
 * apps without having to deal with downloading/caching/parsing them yourself.
 * </p>
 * 
 * @see Calendar
 * @see Events
 */
public final class WebCalReaderContract {
	
	/**
	 * Collection of columns of the calendars table.
	 */
	protected interface CalendarColumns {
		/**
		 * The type of the error. Zero means there's no error.
		 * <p>
		 * Possible values:
		 * <ul>
		 * <li>{@link #NO_ERROR}</li>
		 * <li>{@link #ERROR_CONNECTION}</li>
		 * <li>{@link #ERROR_AUTHENTICATION}</li>
		 * <li>{@link #ERROR_DATA}</li>
		 * </ul>
		 * </p>
		 */
		public final static String ERROR_CODE = "error_code";
		
		/**
		 * A human readable string containing additional information about the
		 * error.
		 * <p>
		 * Type: String
		 * </p>
		 */
		public final static String ERROR_MSG = "error_msg";
		
		/**
		 * The color of the calendar.
		 * <p>
		 * Type: Integer
		 * </p>
		 */
		public final static String COLOR = "color";
		
		/**
		 * Name of the calendar.
		 * <p>
		 * Type: TEXT
		 * </p>
		 */
		public final static String NAME = "name";
		
		/**
		 * The refresh rate of the calendar.
		 * <p>
		 * Type: Integer
		 * </p>
		 * 
		 */
		public final static String REFRESH_RATE = "refresh_rate";
		
		public final static String _ID = "_id";
		
		/**
		 * Signals that there is no error.
		 */
		public final static int NO_ERROR = 0;
		
		/**
		 * Signals that there was a connection error. Retrying later on might
		 * make sense.
		 */
		public final static int ERROR_CONNECTION = 1;
		
		/**
		 * Signals that there was an authentication failure. Retrying might
		 * make sense after entering the right credentials.
		 */
		public final static int ERROR_AUTHENTICATION = 2;
		
		/**
		 * Signals that there was a problem with the data itself. A Retry will not
		 * change the outcome.
		 */
		public final static int ERROR_DATA = 3;
	}
	
	/**
	 * Collection of columns of the events table.
	 */
	protected interface EventColumns {
		
		/**
		 * Local ID, primary key
		 */
		public final static String _ID = "_id";
		
		/**
		 * (Remote) UID of the event.
		 * <p>
		 * Type: TEXT
		 * </p>
		 */
		public final static String UID = "uid";
		
		/**
		 * Start date as mills since the epoch
		 * <p>
		 * Type: INTEGER
		 * </p>
		 */
		public final static String DTSTART = "dtstart";
		
		/**
		 * End date as mills since the epoch
		 * <p>
		 * Type: INTEGER
		 * </p>
		 */
		public final static String DTEND = "dtend";
		
		/**
		 * Timezone of the event.
		 * <p>
		 * Type: TEXT
		 * </p>
		 */
		public final static String TIMZONE = "timezone";
		
		/**
		 * Whether the event is an all-day event.
		 * <p>
		 * Type: INTEGER
		 * </p>
		 */
		public final static String IS_ALLDAY = "is_allday";
		
		/**
		 * Human readable title of the event.
		 * <p>
		 * Type: TEXT
		 * </p>
		 */
		public final static String TITLE = "title";
		
		/**
		 * Human readable description of the event. May be <code>null</code>.
		 * <p>
		 * Type: TEXT
		 * </p>
		 */
		public final static String DESCRIPTION = "description";
		
		/**
		 * Human readable location of the event. May be <code>null</code>.
		 * <p>
		 * Type: TEXT
		 * </p>
		 */
		public final static String LOCATION = "location";
		
	}
	
	/**
	 * {@link android.content.ContentProvider} query parameter that is added to the URI to change the maximum age of
	 * downloaded ICS data, in milliseconds.
	 */
	public final static String PARAM_MAX_AGE = "max_age";
	
	/**
	 * {@link android.content.ContentProvider} query parameter that is added to the URI to add custom HTTP headers to the download request.
	 * 
	 * The exact expected format of the parameter value is "name:value", similar to what the HTTP protocol uses.
	 */ 
	public final static String PARAM_CUSTOM_HEADER = "custom_header";
	/**
	 * Separates header name from value inside one PARAM_CUSTOM_HEADER value, e.g.
	 * "Accept:text/calendar".
	 */
	static final char CUSTOM_HEADER_NAME_SEPARATOR = ':';
	
	private final static String[] WEBCAL_URL_PROJECTION = new String[] { "url" };
	
	/**
	 * Contract for the calendar records of the webcalreader content provider.
	 * <p>
	 * Use {@link #getCalendarUri(Context, URI)} to get the calendar uri for a
	 * given feed.
	 * </p>
	 * 
	 * @see Events
	 */
	public static class Calendar implements CalendarColumns {
		
		public final static String CONTENT_URI_PATH = "calendar";
		
		
		/**
		 * Return the ContentUri of the webcal feed identified by the given uri.
		 * This can be used to get calendar metadata for feeds.
		 * 
		 * @param context
		 *            The context to work in.
		 * @param webcalUri
		 *            The content uri for the webcal record.
		 * @return The Uri of the calendar record.
		 * @throws IllegalArgumentException
		 *             If the given uri doesn't ref to a valid webcal feed.
		 */
		public static Uri getCalendarUri(Context context, Uri webcalUri) {
			// getCalendarUrl yields null unless the content uri resolves to exactly one row, which
			// is turned into an IllegalArgumentException here.
			String webcalUrl = getCalendarUrl(context, webcalUri);
			if (webcalUrl == null) {
				throw new IllegalArgumentException("invalid contentUri "
						+ webcalUri);
			}
			return getCalendarUri(context, URI.create(webcalUrl));
		}
		
		
		/**
		 * Return the ContentUri of the webcal feed for the given URI. This can be
		 * used to get calendar metadata for feeds.
		 * 
		 * @param context
		 *            The {@link Context} to work in.
		 * @param webcalUri
		 *            The URI of the webcal record.
		 * @return The Uri of the calendar record.
		 */
		public static Uri getCalendarUri(Context context, URI webcalUri) {
			// appendPath encodes the whole feed URL, slashes included, as a single path segment,
			// so the provider gets it back intact from getLastPathSegment.
			return getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon()
					.appendPath(webcalUri.toString()).build();
		}
		
	}
	
	/**
	 * Contract for the events table.
	 * <p>
	 * Neither insert nor delete are supported on this uri. Any uri
	 * returned by the familiy of getEventsUri methods can be directly used for
	 * query.
	 * </p>
	 * <p>
	 * Note: this Uri supports an additional query parameter specifying the max
	 * age of the fetched data (params={@link WebCalReaderContract#PARAM_MAX_AGE}).
	 * </p>
	 * 
	 * @see EventColumns
	 */
	public static class Events implements EventColumns {
		
		public final static String CONTENT_URI_PATH = "events";
		
		/**
		 * Events are ordered by start time unless the caller passes its own sort order.
		 */
		public final static String DEFAULT_SORT_ORDER = DTSTART;
		
		/**
		 * Return a content uri of the events table for the calendar record identified by the given uri
		 * 
		 * @param context
		 *            A context to work in
		 * @param original_uri
		 *            The content uri of the calendar record
		 * @param maxAge
		 *            The maximum age of the data cached, in milliseconds
		 * @param headers
		 *              custom HTTP headers
		 * @return A content uri of the events table
		 */
		public static Uri getEventsUri(Context context, Uri original_uri, int maxAge, Header... headers) {
			String ics_URL = getCalendarUrl(context, original_uri);
			if (ics_URL == null)
				throw new IllegalArgumentException("invalid contentUri "
						+ original_uri);
			
			return getEventsUri(context, URI.create(ics_URL), maxAge, headers);
		}
		
		
		/**
		 * Return a content uri of the events table for the given ics url
		 * 
		 * @param context
		 *            A context to work in.
		 * @param ics_URL
		 *            The ICS url.
		 * @param maxAge
		 *            The maximum age of the data cached, in milliseconds.
		 * @param headers
		 *              custom HTTP headers
		 * @return A content uri of the events table.
		 */
		public static Uri getEventsUri(Context context, URI ics_URL, int maxAge, Header... headers) {
			Uri.Builder uriBuilder = getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon();
			uriBuilder.appendPath(ics_URL.toString());
			// A negative maxAge leaves the parameter out, so the provider falls back to its
			// default of 15 minutes.
			if (maxAge >= 0) {
				uriBuilder.appendQueryParameter(PARAM_MAX_AGE, Integer.toString(maxAge));
			}
			// Each header becomes its own repeated custom_header parameter; the provider reads
			// them back with getQueryParameters.
			if (headers != null && headers.length > 0)
			{
				StringBuilder builder = new StringBuilder(256);
				for (Header header : headers)
				{
					// The builder is reused for every header, so it is emptied before each one.
					builder.setLength(0);
					builder.append(header.getName()).append(CUSTOM_HEADER_NAME_SEPARATOR).append(header.getValue());
					uriBuilder.appendQueryParameter(PARAM_CUSTOM_HEADER, builder.toString());
				}
			}
			return uriBuilder.build();
		}
		
	}
	
	/**
	 * Returns the string URL. If the parameter isn't a valid calendar URI,
	 * <code>null</code> is returned.
	 * 
	 * @param context
	 *            A {@link Context} to work in.
	 * @param calendarUri
	 *            The content URI of the calendar.
	 * @return The string URL or <code>null</code> if the parameter isn't a
	 *         valid calendar URI.
	 */
	private static final String getCalendarUrl(Context context, Uri calendarUri) {
		// Queries the calendar uri and takes the "url" column of the single row; zero or several
		// rows give null.
		Cursor c = context.getContentResolver().query(calendarUri,
				WEBCAL_URL_PROJECTION, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() == 1) {
					c.moveToFirst();
					return c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		return null;
	}
	
	// hold a single instance of the provider's ContentUriFactory
	private static ContentUriFactory sUriFactory;
	
	/**
	 * Lazily creates the one shared factory; synchronized so concurrent first calls don't build
	 * two. The provider's UriMatcher is set up from this same authority, so both always agree.
	 */
	static synchronized ContentUriFactory getUriProvider(Context ctx) {
		if (sUriFactory == null) {
			// The authority is the app's package name plus ".webcalreaderprovider".
			String authority = ctx.getApplicationInfo().packageName + ".webcalreaderprovider";
			
			sUriFactory = new ContentUriFactory(authority);
			sUriFactory.registerPath(Events.CONTENT_URI_PATH);
			sUriFactory.registerPath(Calendar.CONTENT_URI_PATH);
		}
		
		return sUriFactory;
	}
}
