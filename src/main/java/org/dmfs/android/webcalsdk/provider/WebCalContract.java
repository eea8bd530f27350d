package org.dmfs.android.webcalsdk.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.net.URI;

/**
 * Contract class for web cals.
 */
public final class WebCalContract
{
    /**
     * Built lazily on first use and then shared by the contract and the provider for the rest of
     * the process.
     */
    private static UriProvider sUriProvider = null;


    /**
     * Synchronized so that concurrent first calls build only one provider. The authority is the
     * host package name plus ".webcalprovider", so "a.b" gives "a.b.webcalprovider".
     */
    synchronized static UriProvider getUriProvider(Context context)
    {
        if (sUriProvider == null)
        {
            String authority = context.getApplicationInfo().packageName + ".webcalprovider";
            sUriProvider = new UriProvider(authority);
            // Only this path is registered, so getUri returns null for any other path.
            sUriProvider.addPath(WebCals.CONTENT_URI_PATH);
        }
        return sUriProvider;
    }


    /**
     * Static helpers that reach the provider through the ContentResolver. All writes go through
     * WebCalProvider, which mirrors each change into the calendar store.
     */
    public static class WebCals implements WebCalColumns
    {
        /**
         * The webcal URI path.
         */
        static final String CONTENT_URI_PATH = "webcal";


        /**
         * Adds a webcal Embeddable.
         *
         * @param context
         *         The {@link Context}.
         * @param url
         *         The URL to the webcal resource to add.
         * @param name
         *         The name of the embedded calendar that shows up in the calendar store.
         * @param color
         *         The color of the calendar.
         *
         * @return The new webcal subscription uri.
         */
        public final static Uri addCalendar(Context context, URI url, String name, int color)
        {
            // Both flags are set to 1 so the new subscription appears and syncs. If the URL
            // already exists, the provider updates that row and re-enables it rather than adding a
            // second one.
            ContentValues values = new ContentValues(5);
            values.put(WEBCAL_URL, url.toString());
            values.put(CALENDAR_NAME, name);
            values.put(CALENDAR_COLOR, color);
            values.put(CALENDAR_ENABLED, 1);
            values.put(SYNC_ENABLED, 1);
            // May return null, for example when the provider finds neither a free slot nor a
            // conflicting row to update.
            return context.getContentResolver().insert(getUriProvider(context).getUri(CONTENT_URI_PATH), values);
        }


        /**
         * Remove a webcal calendar subscription.
         *
         * @param context
         *         The {@link Context}.
         * @param webCalUri
         *         A {@link Uri} pointing to the calendar subscription.
         *
         * @return <code>true</code> if deleting the embedded calendar succeeded.
         */
        public final static boolean delCalendar(Context context, Uri webCalUri)
        {
            // Expects an item URI. A list URI makes the provider throw
            // UnsupportedOperationException. Returns true only if a row was actually deleted.
            return context.getContentResolver().delete(webCalUri, null, null) > 0;
        }


        /**
         * Disables a webcal calendar subscription. The webcal calendar will be temporarily removed, but may be reactivated later on.
         *
         * @param context
         *         The {@link Context}.
         * @param webCalUri
         *         A {@link Uri} pointing to the calendar subscription.
         *
         * @return <code>true</code> if disabling the embedded calendar succeeded.
         */
        public final static boolean disableCalendar(Context context, Uri webCalUri)
        {
            ContentValues values = new ContentValues(1);
            values.put(WebCalContract.WebCals.CALENDAR_ENABLED, 0);
            // The row is kept. The provider removes the calendar-store entry while
            // calendar_enabled is 0.
            return updateCalendar(context, webCalUri, values);
        }


        /**
         * (Re-)enables a disabled webcal calendar subscription.
         *
         * @param context
         *         The {@link Context}.
         * @param webCalUri
         *         A {@link Uri} pointing to a disabled calendar subscription.
         *
         * @return <code>true</code> if reenabling the embedded calendar succeeded.
         */
        public final static boolean enableCalendar(Context context, Uri webCalUri)
        {
            ContentValues values = new ContentValues(1);
            values.put(WebCalContract.WebCals.CALENDAR_ENABLED, 1);
            return updateCalendar(context, webCalUri, values);
        }


        /**
         * Returns the webcal subscriptions {@link Uri}.
         *
         * @param context
         *         The {@link Context}.
         *
         * @return The standard webcal subscriptions content {@link Uri}.
         */
        public static Uri getContentUri(Context context)
        {
            return getUriProvider(context).getUri(WebCals.CONTENT_URI_PATH);
        }


        /**
         * Returns a {@link Uri} of an individual webcal.
         *
         * @param context
         *         The {@link Context}.
         * @param id
         *         The calendar id of the webcal.
         *
         * @return A {@link Uri} that points to the given webcal.
         */
        public static Uri getItemContentUri(Context context, long id)
        {
            return ContentUris.withAppendedId(getUriProvider(context).getUri(WebCals.CONTENT_URI_PATH), id);
        }


        /**
         * Updates a webcal subscription.
         *
         * @param context
         *         The {@link Context}.
         * @param webCalUri
         *         A {@link Uri} pointing to the calendar subscription to change.
         * @param values
         *         A {@link ContentValues} with the values to update.
         *
         * @return <code>true</code> if updating the embedded calendar succeeded.
         */
        public final static boolean updateCalendar(Context context, Uri webCalUri, ContentValues values)
        {
            // Expects an item URI, because the provider rejects updates on the list URI.
            return context.getContentResolver().update(webCalUri, values, null, null) > 0;
        }
    }

    /**
     * Internal column definitions for the `subscribed_calendars` table
     */
    protected static interface WebCalColumns
    {
        public static final String _ID = "_id";

        /**
         * The webcal calendar URL.
         */
        public static final String WEBCAL_URL = "url";

        /**
         * The color to use for this calendar instance
         */
        public static final String CALENDAR_COLOR = "calendar_color";

        /**
         * The name to use for this calendar instance
         */
        public static final String CALENDAR_NAME = "calendar_name";

        /**
         * The state of the calendar
         */
        public static final String CALENDAR_ENABLED = "calendar_enabled";

        /**
         * The sync state of the calendar
         */
        public static final String SYNC_ENABLED = "sync_enabled";
    }
}
