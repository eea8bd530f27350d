/*
 * Serves locally cached calendar content through a ContentProvider: content items and their
 * sections, starred and popular items, scaled icons, the user's subscribed calendars, payment
 * status and subscription id. Queries read the local SQLite database at once and queue background
 * page downloads on an executor when data is missing or stale; when a download finishes, change
 * notifications make clients query again. Inserts, updates and deletes of subscribed calendars are
 * mirrored into the device calendar of the sync account by syncSubscribedCalendar and
 * syncSubscribedCalendars, which also set up periodic sync. Access to calendar URLs is gated by
 * hasAccess, which combines billing purchases, a stored signed unlock, a missing subscription id
 * and a one-hour free trial. The billing client is built only after the security provider install
 * succeeds, so purchase checks depend on that asynchronous chain started in onCreate.
 */
package org.dmfs.android.calendarcontent.provider;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.teldavo.analytics.Analytics;
import com.teldavo.analytics.model.SystemParams;

import app.util.AccountHelper;
import app.util.ChunkedByteBuffer;
import app.util.ContentValuesCursor;
import app.util.ImageResizer;
import app.util.ObfuscatorInitializer;
import app.util.PlayLocationTracker;

import encoding.StringUtils;

import calendar.sync.CalendarDatabase;
import calendar.sync.CalendarDatabase.CalendarRecord;

import sync.SyncScheduler;

import contract.CalendarSyncContract;

import util.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.android.calendarcontent.R;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.iterables.elementary.PresentValues;
import org.dmfs.jems.iterable.composite.Joined;
import org.dmfs.jems.iterable.decorators.Mapped;
import org.dmfs.jems.iterable.elementary.Seq;
import org.dmfs.jems.optional.Optional;
import org.dmfs.jems.optional.adapters.Conditional;
import org.dmfs.jems.optional.adapters.First;

/**
 * A provider to fetch content items from the server to the local device.
 */
public final class CalendarContentProvider extends ContentProvider implements BillingClientStateListener, Analytics.AnalyticsListener, ProviderInstaller.ProviderInstallListener
{

    /**
     * Tag passed to every Logger call in this provider.
     */
    private final static String LOG_TAG = "CalendarProvider";


    /**
     * URLs that are currently being fetched.
     */
    private final static Set<String> pendingUrls = Collections.synchronizedSet(new HashSet<>());

    /**
     * Boxed 1 used for ContentValues flags; the payment status rows write ONE - 1, which is 0, as
     * the _id.
     */
    private final static Integer ONE = 1;
    /**
     * The default location to be used, in case the device is not configured. see R.string.org_dmfs_android_calendarcontent_default_location
     */
    private String m_defaultLocation = "";

    /**
     * Read from a boolean resource in onCreate; it only gates extra log output.
     */
    private boolean debug = false;

    /**
     * Opened once in onCreate and used directly by every operation and by the service helper.
     */
    private SQLiteDatabase m_database;

    /**
     * The sync account whose device calendars are kept in line with the subscribed calendars; both
     * sync methods read its name and type.
     */
    private Account m_account;
    /**
     * Maps URI paths to the integer codes that the switch statements in query, insert, update,
     * delete, getType and openAssetFile dispatch on.
     */
    private UriMatcher m_uriMatcher;
    private ContentResolver m_contentResolver;
    /**
     * Runs page downloads and analytics uploads off the calling thread.
     */
    private Executor m_executor;
    private CalendarContentDbHelper m_helper;
    private Resources m_resources;
    private UriProvider m_uriProvider;
    private SharedPreferences m_preferences;
    private File m_cacheDir;
    /**
     * The content location seen by the most recent query; query compares against it to detect a
     * location change.
     */
    private String m_contentLocation;
    private AbstractServiceHelper serviceHelper;
    private BillingClient m_billingClient;
    /**
     * Most popular items from the last fetch, reused by query code 17 while the list holds at
     * least the requested count.
     */
    private List<ContentValues> m_cachedItems;

    /**
     * Supplies device and app details to serviceHelper.sendAnalytics; every getter reads live
     * values on each call rather than caching them.
     */
    SystemParams m_systemParams = new SystemParams()
    {

        @Override
        public String getAppVersion()
        {
            try
            {
                // Joins version name and code with a slash, so name 2.1 and code 42 give "2.1/42";
                // the package info is looked up twice, once per field.
                return getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "/" +
                        getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A missing package info yields a placeholder instead of failing the analytics
                // upload.
                return "unknown";
            }
        }


        @Override
        public String getCountry()
        {
            return Locale.getDefault().getCountry();
        }


        @Override
        public String getDeviceHardwareModel()
        {
            return Build.PRODUCT;
        }


        @Override
        public String getLanguage()
        {
            return Locale.getDefault().getLanguage();
        }


        @Override
        public String getPackageName()
        {
            // Inside this anonymous class the call to getPackageName above resolves to this
            // method, which reads the provider's context.
            return getContext().getPackageName();
        }


        @Override
        public String getScreenResolution()
        {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Width and height joined by "x", such as "1080x1920".
            return display.getWidth() + "x" + display.getHeight();
        }
    };


    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs)
    {
        // Only a single subscribed calendar (code 12) can be deleted; every other URI throws.
        switch (m_uriMatcher.match(uri))
        {
            case 12:
                // The matcher pattern ends in #, so the last segment is always numeric here.
                long localId = Long.parseLong(uri.getLastPathSegment());
                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // the delete beyond this id: "a=1 or b=2" becomes "(a=1 or b=2) and _id=7".
                String finalWhere = whereClause != null ? "(" + whereClause + ") and _id=" + localId : "_id=" + localId;

                // whereArgs only bind placeholders in the caller's clause, because the id is
                // inlined as a number.
                int deletedRows = m_database.delete("subscribed_calendars", finalWhere, whereArgs);

                /*
                 * The sync method needs to make several checks to figure out what to do.
                 */
                if (deletedRows > 0)
                {
                    // The row is already gone, so syncSubscribedCalendar finds no enabled row and
                    // removes the matching device calendar, if any.
                    syncSubscribedCalendar(localId, false);
                    getContext().getContentResolver().notifyChange(SubscribedCalendars.getContentUri(getContext()), null);
                }

                if (deletedRows > 0)
                {
                    // The item URI is notified as well, after the collection URI.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return deletedRows;
            default:
                throw new UnsupportedOperationException("update not allowed");
        }
    }


    @Override
    public String getType(Uri uri)
    {
        // Only icon (code 1) and single content item (code 3) URIs have MIME types; collections
        // and the other codes throw.
        switch (m_uriMatcher.match(uri))
        {
            case 1:
                return "vnd.android.cursor.item/vnd.org.dmfs.icon";

            case 3:
                return "vnd.android.cursor.item/vnd.org.dmfs.webcalitem";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long begin = System.currentTimeMillis();

        switch (m_uriMatcher.match(uri))
        {
            // Inserting into the subscribed calendars collection either adds a row or revives the
            // existing row for the same calendar_item_id.
            case 11:

                String calendarName = values.getAsString("calendar_name");
                Integer color = values.getAsInteger("calendar_color");

                // Note: This will insert a proper name/color only if the item doesn't exist already. The calendar will be synced if the insert succeeds.
                long id = m_database.insertWithOnConflict("subscribed_calendars", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                Uri resultUri = null;
                // A non-negative id means a new row was written, so its URI is built from that id.
                if (id >= 0)
                {
                    // successfully inserted
                    resultUri = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
                }
                else
                {
                    // already inserted or error while inserting
                    Long calendarItemId = values.getAsLong("calendar_item_id");
                    // Without calendar_item_id there is nothing to look up, resultUri stays null
                    // and insert returns null.
                    if (calendarItemId != null)
                    {
                        Cursor row = m_database.query("subscribed_calendars", new String[] { "_id",
                                "calendar_name", "calendar_color",
                                "calendar_enabled", "sync_enabled" },
                                "calendar_item_id=" + calendarItemId, null, null, null, null);
                        try
                        {
                            if (row.moveToFirst())
                            {
                                id = row.getLong(0);
                                resultUri = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
                                calendarName = row.getString(1);
                                color = row.getInt(2);

                                // A calendar counts as resubscribed only if both flags end up 1;
                                // for example calendar_enabled 1 with sync_enabled 0 still
                                // rewrites both to 1.
                                if (row.getInt(3) == 0 || row.getInt(4) == 0)
                                {
                                    // also enable calendar if it was disabled before or sync was disabled
                                    ContentValues enableSync = new ContentValues(2);
                                    enableSync.put("calendar_enabled", ONE);
                                    enableSync.put("sync_enabled", ONE);
                                    m_database.update("subscribed_calendars", enableSync, "_id=" + id, null);
                                }
                            }
                        }
                        finally
                        {
                            row.close();
                        }
                    }
                }
                if (resultUri != null)
                {
                    // Passing true forces a sync: an existing device calendar gets its sync token
                    // reset and an expedited sync request, a missing one is added.
                    syncSubscribedCalendar(id, true);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return resultUri;
                }

                // Reached when the insert was ignored and no row matches calendar_item_id.
                return null;

            default:
                throw new UnsupportedOperationException("update not allowed");
        }
    }


    @Override
    public boolean onCreate()
    {
        Context context = getContext();

        // Debug logging is switched on by a boolean resource.
        debug = context.getResources().getBoolean(R.bool.teldavo_enable_debug);
        m_helper = new CalendarContentDbHelper(context);

        // The database is opened before anything else because the service helper and the final
        // return value depend on it.
        m_database = m_helper.getWritableDatabase();
        m_contentResolver = context.getContentResolver();

        ObfuscatorInitializer.initialize();

        // Supplies the authority under which all URI patterns below are registered.
        m_uriProvider = CalendarContentContract.getUriProvider(context);

        // Each code here is referenced by number in the switch statements, so changing a code or a
        // path means changing every case that uses it.
        m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        m_uriMatcher.addURI(m_uriProvider.authority, "contentitem/#", 3);
        m_uriMatcher.addURI(m_uriProvider.authority, "contentitem/sections/#", 6);
        m_uriMatcher.addURI(m_uriProvider.authority, "contentitem/starred", 15);
        m_uriMatcher.addURI(m_uriProvider.authority, "contentitem/most_popular/#", 17);
        m_uriMatcher.addURI(m_uriProvider.authority, "section/#", 4);
        m_uriMatcher.addURI(m_uriProvider.authority, "section/items/#", 7);
        m_uriMatcher.addURI(m_uriProvider.authority, "subscribed_calendars", 11);
        m_uriMatcher.addURI(m_uriProvider.authority, "subscribed_calendars/#", 12);
        m_uriMatcher.addURI(m_uriProvider.authority, "icon/#", 1);
        m_uriMatcher.addURI(m_uriProvider.authority, "payment_status", 18);
        m_uriMatcher.addURI(m_uriProvider.authority, "subscription_id", 19);

        // With an unbounded queue the pool never grows past its single core thread, so downloads
        // and analytics uploads run one after another in submission order.
        m_executor = new ThreadPoolExecutor(1, 4, 300, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // The service helper shares this provider's database and builds page URLs, downloads pages
        // and sends analytics.
        serviceHelper = AbstractServiceHelper.create(context, m_database, new PlayLocationTracker(context));

        m_cacheDir = context.getCacheDir();
        m_resources = context.getResources();
        // The default location resource is looked up by name so it may be absent; an identifier of
        // 0 means not found and leaves the default empty.
        int defaultLocationResID = m_resources.getIdentifier("org_dmfs_android_calendarcontent_default_location",
                "string", context.getPackageName());
        if (defaultLocationResID != 0)
        {
            m_defaultLocation = m_resources.getString(defaultLocationResID);
        }
        m_preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // A stored content_location takes precedence over the resource default.
        m_contentLocation = m_preferences.getString("content_location", m_defaultLocation);

        // When the account helper reports no account, calendars are reconciled immediately after
        // fetching the account; otherwise only the account is loaded.
        if (AccountHelper.getOrCreateAccount(context, false) == null)
        {
            /*
             * no account found yet, get one and check the subscribed calendars
             */
            Logger.info(LOG_TAG, "no account found, checking calendars");
            m_account = AccountHelper.getAccount(context);
            syncSubscribedCalendars();
        }
        else
        {
            m_account = AccountHelper.getAccount(context);
        }

        // Registers this provider as the analytics listener whose onBatchComplete uploads data.
        Analytics.start(this);
        // Starts the chain of security provider install, then billing client creation in
        // onProviderInstalled, then onBillingSetupFinished.
        connectBilling();

        // Creation counts as successful only when a database was obtained.
        return m_database != null;
    }


    @Override
    public void onProviderInstallFailed(int i, Intent intent)
    {
        // Passes the error code on so the platform shows the matching resolution notification.
        GoogleApiAvailability.getInstance().showErrorNotification(getContext(), i);
    }


    @Override
    public void onProviderInstalled()
    {
        // The purchases listener only notifies the payment status URI, so clients query again;
        // failed or empty updates are ignored.
        m_billingClient = BillingClient.newBuilder(getContext()).setListener((billingResult, billingList) ->
        {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || billingList == null)
            {
                return;
            }
            getContext().getContentResolver().notifyChange(CalendarContentContract.PaymentStatus.getContentUri(getContext()), null);

        }).enablePendingPurchases()
                .build();
        // This provider is the state listener, so setup results arrive in onBillingSetupFinished
        // and disconnects in onBillingServiceDisconnected.
        m_billingClient.startConnection(CalendarContentProvider.this);
    }


    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs)
    {
        // Also serves as the free trial start time stored in case 18.
        long begin = System.currentTimeMillis();

        int count = 0;

        switch (m_uriMatcher.match(uri))
        {
            case 3:
                // Content items accept exactly one value, "starred"; any extra or other key throws
                // before the database is touched.
                if (values.size() > 1 || !values.containsKey("starred"))
                {
                    throw new UnsupportedOperationException("update not allowed, only 'STARRED' can be changed");
                }

                long localId = Long.parseLong(uri.getLastPathSegment());
                // The type placeholder comes last, so appendArgs must add "calendar" after the
                // caller's arguments to bind it in the right position.
                String finalWhere = whereClause != null ? "(" + whereClause + ") and _id=" + localId + " and type = ?"
                        : "_id=" + localId + " and type = ?";
                count = m_database.update("content_items", values, finalWhere, appendArgs(whereArgs, "calendar"));
                break;

            case 12:
                localId = Long.parseLong(uri.getLastPathSegment());
                finalWhere = whereClause != null ? "(" + whereClause + ") and _id=" + localId : "_id=" + localId;
                count = m_database.update("subscribed_calendars", values, finalWhere, whereArgs);
                if (count > 0)
                {
                    // A forced sync is requested only when the update touched the alarm column;
                    // other changes just bring the device calendar in line.
                    syncSubscribedCalendar(localId, values != null && values.containsKey("alarm"));
                }
                break;

            case 18:
                if (values != null)
                {
                    String paymentProcessor = values.getAsString("payment_processor");
                    // "Google" writes nothing and only reports one change so the notifications
                    // below fire and clients re-read the payment status.
                    if ("Google".equals(paymentProcessor))
                    {
                        count = 1;
                    }
                    else if ("FreeTrial".equals(paymentProcessor) && !hasAccess())
                    {
                        // start the free trial
                        m_preferences.edit().putLong("free_trial", begin).apply();
                        count = 1;
                    }
                }
                break;

            default:
                throw new UnsupportedOperationException("update not allowed");
        }

        // Any change notifies all content URIs, because starring, calendar and payment changes can
        // alter what each of them returns.
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(CalendarContentContract.ContentItem.getContentUri(getContext()), null);
            getContext().getContentResolver().notifyChange(CalendarContentContract.ContentItem.getSectionContentUri(getContext()), null);
            getContext().getContentResolver().notifyChange(SubscribedCalendars.getContentUri(getContext()), null);
            getContext().getContentResolver().notifyChange(Section.getContentUri(getContext()), null);
        }

        return count;
    }


    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only icon URIs (code 1) can be opened as files.
        switch (m_uriMatcher.match(uri))
        {
            case 1:
                // Without blocking=true an icon not yet cached fails at once instead of waiting
                // for a download.
                boolean blocking = uri.getBooleanQueryParameter("blocking", false);

                long id = ContentUris.parseId(uri);

                // The id is parsed as a long, so inlining it in the selection is purely numeric.
                Cursor icon = m_database.query("icons", new String[] { "url", "etag" }, "_id=" + id, null, null,
                        null, null);

                try
                {
                    if (icon.getCount() < 1)
                    {
                        throw new FileNotFoundException("icon with id " + id + " not found");
                    }

                    icon.moveToFirst();

                    String url = icon.getString(0);
                    String etag = icon.getString(1);
                    // Cached icons are stored in the cache directory under their numeric row id.
                    String filename = Long.toString(id);

                    File file = new File(m_cacheDir, filename);
                    // The mode is only checked after the row lookup, so an unknown id reports not
                    // found even for a write mode.
                    if (!mode.equals("r"))
                    {
                        throw new UnsupportedOperationException("Can only open in Read-Only mode: " + uri);
                    }

                    // A cached file with a stored etag is served as is, without revalidation; a
                    // missing file or empty etag triggers a download.
                    if (!file.exists() || TextUtils.isEmpty(etag))
                    {
                        if (blocking)
                        {
                            // The old etag is only sent when the file exists, so a not-modified
                            // reply never leaves the caller without a file.
                            String newEtag = downloadIcon(id, url, file.exists() ? etag : "", filename);
                            if (newEtag != null)
                            {
                                // download was successful
                                ContentValues newValues = new ContentValues(1);
                                newValues.put("etag", newEtag);
                                // Every icon row with the same URL gets the new etag, since they
                                // share the downloaded content.
                                m_database.update("icons", newValues, "url=?", new String[] { url });
                            }
                        }
                        else
                        {
                            throw new FileNotFoundException("icon with id " + id + " not in cache");
                        }
                    }

                    // If the download failed and no file exists, this open throws
                    // FileNotFoundException to the caller.
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    return new AssetFileDescriptor(fd, 0, file.length());
                }
                finally
                {
                    icon.close();
                }

            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor result = null;

        long now = System.currentTimeMillis();

        Locale locale = Locale.getDefault();
        // An explicit language query parameter overrides the device language.
        String language = uri.getQueryParameter("language");
        if (TextUtils.isEmpty(language))
        {
            language = locale.getLanguage();
        }
        // check if we have to use another content location
        String location = uri.getQueryParameter("location");
        // Location falls back from the query parameter to the stored preference, then to the
        // default location, then to the locale's country.
        if (TextUtils.isEmpty(location))
        {
            location = m_preferences.getString("content_location",
                    TextUtils.isEmpty(m_defaultLocation) ? locale.getCountry() : m_defaultLocation);
        }
        // change content location
        boolean locationChanged = false;
        // The current location is remembered on every query; only the start page branch of code 6
        // acts on locationChanged.
        if (!TextUtils.equals(location, m_contentLocation))
        {
            m_contentLocation = location;
            locationChanged = true;
        }
        switch (m_uriMatcher.match(uri))
        {
            case 3:
                long itemId = Long.parseLong(uri.getLastPathSegment());

                result = m_database.query("content_items", projection, "_id=?",
                        new String[] { Long.toString(itemId) }, null, null, null);

                break;

            // Starred items are sorted by title.
            case 15:
                result = m_database.query("content_items", projection,
                        "starred = 1", null, null, null,
                        "title");

                break;

            case 6:
                long parentItemId = Long.parseLong(uri.getLastPathSegment());
                String pageUrl;
                // Parent id 0 stands for the start page, whose URL depends on language and
                // location rather than on a stored id.
                if (parentItemId == 0)
                {
                    // no item id, get the URL for the current language and location
                    pageUrl = serviceHelper.getStartPageUrl(language, location);
                    Cursor itemCursor = m_database.query("content_items",
                            new String[] { "_id", "etag", "url", "last_download_time", "last_fail_time", "locale" }, "url=?",
                            new String[] { pageUrl }, null, null, null);
                    try
                    {
                        if (itemCursor.getCount() < 1)
                        {
                            // A start page never seen before is fetched without an etag, and
                            // calendars are reconciled at the same time.
                            queueItemDownload(uri, 0L, pageUrl, null);
                            syncSubscribedCalendars();
                        }
                        else
                        {
                            itemCursor.moveToFirst();
                            parentItemId = itemCursor.getInt(0);
                            String etag = itemCursor.getString(1);
                            long lastDownloadTime = itemCursor.getLong(3);
                            long lastFailTime = itemCursor.getLong(4);
                            String itemLanguage = itemCursor.getString(5);
                            // && binds tighter than ||, so this refreshes when no failure is
                            // recorded and the last download is over 30 minutes old, when a
                            // failure is recorded and over 10 seconds old, when the stored locale
                            // differs from the device language, or when the location changed.
                            // Example: last fail -1, downloaded at 10:00, now 10:31 gives a
                            // refresh.
                            if (lastFailTime < 0 && lastDownloadTime + 1800000L < now || lastFailTime >= 0 && lastFailTime + 10000L < now
                                    || !TextUtils.equals(itemLanguage, Locale.getDefault().getLanguage()) || locationChanged)
                            {
                                queueItemDownload(uri, 0L, pageUrl, etag);
                            }
                        }
                    }
                    finally
                    {
                        itemCursor.close();
                    }
                }
                else
                {
                    // A specific parent item is looked up by row id.
                    Cursor itemCursor = m_database.query("content_items",
                            new String[] { "etag", "url", "last_download_time", "last_fail_time", "locale" }, "_id=?",
                            new String[] { Long.toString(parentItemId) }, null, null, null);
                    try
                    {
                        if (!itemCursor.moveToFirst())
                        {
                            // An unknown id gets its URL from the service helper and is downloaded
                            // without an etag.
                            pageUrl = serviceHelper.getPageUrl(parentItemId, language, location);
                            queueItemDownload(uri, parentItemId, pageUrl, null);
                        }
                        else
                        {
                            pageUrl = itemCursor.getString(1);
                            String etag = itemCursor.getString(0);
                            long lastDownloadTime = itemCursor.getLong(2);
                            long lastFailTime = itemCursor.getLong(3);
                            String itemLanguage = itemCursor.getString(4);
                            itemCursor.close();
                            // The same staleness rule as the start page, without the location
                            // check.
                            if (lastFailTime < 0 && lastDownloadTime + 1800000L < now || lastFailTime >= 0 && lastFailTime + 10000L < now
                                    || !TextUtils.equals(itemLanguage, Locale.getDefault().getLanguage()))
                            {
                                queueItemDownload(uri, parentItemId, pageUrl, etag);
                            }
                        }
                    }
                    finally
                    {
                        itemCursor.close();
                    }
                }
                // For the start page parentItemId is the stored row id, or 0 while its first
                // download is still queued.
                result = m_database.query("sections", projection, "parent_item=?", new String[] { Long.toString(parentItemId) }, null, null, null);
                // An empty result with a download pending is still returned, so its notification
                // URI fires once the download completes; empty with nothing pending returns null.
                if (!pendingUrls.contains(pageUrl) && result.getCount() == 0)
                {
                    // nothing to return and no download pending
                    result.close();
                    result = null;
                }
                break;

            case 17:
                int count = Integer.valueOf(uri.getLastPathSegment());
                List<ContentValues> items = null;

                // The cache is reused when it holds at least the requested number of items;
                // otherwise it is replaced with a fresh fetch.
                if (m_cachedItems == null || m_cachedItems.size() < count)
                {
                    // fetch the items
                    items = serviceHelper.getPageValues(count);
                    m_cachedItems = items;
                    // A failed fetch also clears the cache, so the next request fetches again; the
                    // query returns null.
                    if (items == null)
                    {
                        break;
                    }
                }
                else
                {
                    items = m_cachedItems;
                }
                result = ContentValuesCursor.toCursor(projection, items);
                break;

            case 7:
                long parentSectionItemId = Long.parseLong(uri.getLastPathSegment());
                // The caller's selection is parenthesized and restricted to the section; results
                // are ordered by position.
                String parentIdWhere = selection != null ? "(" + selection + ") and section_id=" + parentSectionItemId
                        : "section_id=" + parentSectionItemId;
                result = m_database.query("subitem_view", projection, parentIdWhere, selectionArgs, null, null, "position");
                break;

            case 11:
                // Disabled calendars are always excluded, on top of any caller selection.
                selection = null == selection ? "calendar_enabled > 0" : "(" + selection + ") AND "
                        + "calendar_enabled > 0";
                Cursor calendarCursor = m_database.query("subscribed_calendars_view", null, selection, selectionArgs, null, null, sortOrder);

                if (calendarCursor != null)
                {
                    try
                    {
                        // Without a projection every column of the view is returned.
                        if (projection == null)
                        {
                            projection = calendarCursor.getColumnNames();
                        }
                        MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
                        while (calendarCursor.moveToNext())
                        {
                            String alarm = calendarCursor.getString(calendarCursor.getColumnIndex("alarm"));
                            // Access is checked once per row, and each check may query billing.
                            if (hasAccess())
                            {
                                ArrayList<Object> row = new ArrayList<>();
                                for (String column : projection)
                                {
                                    // The url column is rewritten by appendUid with the row's
                                    // alarm value; every other column is copied as a string.
                                    row.add("url".equals(column) ? serviceHelper.appendUid(
                                            calendarCursor.getString(calendarCursor.getColumnIndex(column)), alarm)
                                            : calendarCursor.getString(calendarCursor.getColumnIndex(column)));
                                }
                                matrixCursor.addRow(row);
                            }
                            else
                            {
                                // Without access the calendar is disabled and its device calendar
                                // removed, and the row is left out of the result.
                                long calendarID = calendarCursor.getLong(calendarCursor.getColumnIndex("_id"));
                                // clean up this calendar
                                ContentValues values = new ContentValues(1);
                                values.put("calendar_enabled", 0);
                                m_database.update("subscribed_calendars", values,
                                        "_id=" + calendarID, null);
                                syncSubscribedCalendar(calendarID, false);
                            }
                        }
                        result = matrixCursor;
                    }
                    finally
                    {
                        calendarCursor.close();
                    }
                }
                break;

            case 12:
                long calendarID = Long.parseLong(uri.getLastPathSegment());
                // A single calendar is returned only when it is both enabled and sync-enabled;
                // anything else leaves the result null.
                selection = "_id=" + calendarID + " AND "
                        + "calendar_enabled>0 AND "
                        + "sync_enabled>0";

                Cursor cursor = m_database.query("subscribed_calendars_view", null, selection, null, null, null, null);
                if (cursor != null)
                {
                    try
                    {
                        // Only an exact single match produces a row.
                        if (cursor.getCount() == 1)
                        {
                            cursor.moveToFirst();
                            if (projection == null)
                            {
                                projection = cursor.getColumnNames();
                            }
                            String alarm = cursor.getString(cursor.getColumnIndex("alarm"));
                            // got it, now return the data
                            if (hasAccess())
                            {
                                MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
                                ArrayList<Object> row = new ArrayList<>();
                                for (String column : projection)
                                {
                                    row.add("url".equals(column) ? serviceHelper.appendUid(
                                            cursor.getString(cursor.getColumnIndex(column)), alarm) : cursor.getString(cursor.getColumnIndex(column)));
                                }
                                matrixCursor.addRow(row);
                                result = matrixCursor;
                            }
                            else
                            {
                                // Without access the calendar is disabled and removed from the
                                // device, and the query returns null.
                                if (debug)
                                {
                                    Logger.debug(LOG_TAG, "sync not enabled, disabling synced calendar " + calendarID);
                                }
                                // clean up this calendar
                                ContentValues values = new ContentValues(1);
                                values.put("calendar_enabled", 0);
                                m_database.update("subscribed_calendars", values,
                                        "_id=" + calendarID, null);
                                syncSubscribedCalendar(calendarID, false);
                            }
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }

                break;

            case 18:

                if (projection == null)
                {
                    projection = CalendarContentContract.PaymentStatusColumns.DEFAULT_PROJECTION;
                }

                boolean forceRefresh = uri.getBooleanQueryParameter("force_refresh", false);

                MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
                result = matrixCursor;

                // At most one row is produced, chosen in order: no subscription id gives "None",
                // any purchase or store purchase gives "Google", then a valid signed unlock gives
                // "Google", then a running free trial gives "FreeTrial" with its expiry. Unknown
                // projection columns throw.
                if (hasNoSubscription())
                {
                    MatrixCursor.RowBuilder row = matrixCursor.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(ONE - 1);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("None");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(-1);
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }
                    }

                }
                else if (hasAnyPurchase())
                {
                    MatrixCursor.RowBuilder row = matrixCursor.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(ONE - 1);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("Google");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(-1);
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }

                    }
                }
                else if (hasStorePurchase())
                {
                    MatrixCursor.RowBuilder row = matrixCursor.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(ONE - 1);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("Google");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(-1);
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }

                    }
                }

                // The signed unlock is only consulted when no earlier branch added a row.
                if (matrixCursor.getCount() == 0 && isUnlockedBy("Google"))
                {
                    MatrixCursor.RowBuilder row = matrixCursor.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(ONE - 1);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("Google");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(-1);
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }

                    }
                }

                // Example: a trial started at 10:00 queried at 10:20 gives expiration_time 11:00,
                // because getFreeTrialExpiry adds one hour.
                if (matrixCursor.getCount() == 0 && getFreeTrialExpiry() > now)
                {
                    MatrixCursor.RowBuilder row = matrixCursor.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(ONE - 1);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("FreeTrial");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(getFreeTrialExpiry());
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }

                    }
                }

                break;

            case 19:
                if (projection == null)
                {
                    projection = CalendarContentContract.SubscriptionIdColumns.DEFAULT_PROJECTION;
                }

                // The subscription id may be null, and the row then carries null.
                String subscriptionId = m_preferences.getString("com.teldavo.current_subscription_id", null);
                MatrixCursor subscriptionIdCursor = new MatrixCursor(projection, 1);
                result = subscriptionIdCursor;
                MatrixCursor.RowBuilder row = subscriptionIdCursor.newRow();
                for (String column : projection)
                {
                    if ("_id".equals(column))
                    {
                        row.add(0);
                    }
                    else if ("subscription_id".equals(column))
                    {
                        row.add(subscriptionId);
                    }
                    else
                    {
                        throw new IllegalArgumentException("unkown column " + column);
                    }

                }
                break;

            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }

        if (result != null)
        {
            // Registering the requested URI lets notifications from updates and queued downloads
            // trigger a re-query.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }


    private boolean isUnlockedBy(String paymentProcessor)
    {
        // An unlock counts only if a signature exists, the stored method matches, the timestamp is
        // under 30 days old and the signature recomputes to the same value.
        String signature = m_preferences.getString("unlocked_signature", null);
        String logMessage = null;
        if (signature == null)
        {
            logMessage = "no stored signature, not unlocked";
        }
        else if (!TextUtils.equals(paymentProcessor, m_preferences.getString("unlocked_method", null)))
        {
            logMessage = "no stored method doesn't match, not unlocked";
        }
        else
        {
            long timestamp = m_preferences.getLong("unlocked_timestamp", -1);
            // an unlock is valid for 30 days
            if (timestamp + 2592000000L < System.currentTimeMillis())
            {
                logMessage = "timestamp is too old, not unlocked";
            }
            else if (signature.equals(computeSignature(paymentProcessor, timestamp)))
            {
                return true;
            }
            else
            {
                logMessage = "signature doesn't match, not unlocked";
            }
        }
        Logger.info(LOG_TAG, logMessage);
        return false;
    }


    private long getFreeTrialExpiry()
    {
        // Returns -1 for no trial or for a start time in the future; otherwise start plus 3600000
        // ms, so a start at 10:00 expires at 11:00.
        long trialStart = m_preferences.getLong("free_trial", -1);
        if (trialStart == -1 || trialStart > System.currentTimeMillis())
        {
            return -1;
        }
        // the free trial lasts one hour
        return trialStart + 3600000L;

    }


    /**
     * Connect to the billing service if not connected already.
     */
    private synchronized void connectBilling()
    {
        // A ready client is kept; otherwise the whole install-then-build chain runs again.
        if (m_billingClient != null && m_billingClient.isReady())
        {
            return;
        }

        // the billing client is set up once the security provider has been installed
        ProviderInstaller.installIfNeededAsync(getContext(), this);

    }


    @Override
    public void onBatchComplete()
    {
        // The upload runs on the executor, queued behind any pending page downloads.
        m_executor.execute(() -> {
            serviceHelper.sendAnalytics(m_systemParams);
        } );

    }


    private boolean hasNoSubscription()
    {
        // A missing key reads as the empty string, so never having stored a subscription id counts
        // as no subscription.
        return m_preferences.getString("com.teldavo.current_subscription_id", "").isEmpty();
    }


    private boolean hasAnyPurchase()
    {

        // No SKUs at all means no purchase, without evaluating the other checks.
        if (!getPurchasedSkus().iterator().hasNext())
        {
            return false;
        }

        if (hasStorePurchase())
        {
            return true;
        }

        // Otherwise a SKU with the given prefix must be present.
        return new First<>(getPurchasedSkus(), sku -> sku.startsWith("com.teldavo.subscription.google.")).isPresent();

    }


    private Iterable<String> getPurchasedSkus()
    {

        // Queries subs and inapp purchases, keeps only results with an OK response, and flattens
        // every purchase's SKU list into one sequence; a failed query contributes nothing.
        return new Joined<>(new Mapped<>(Purchase::getSkus, new Joined<>(new Mapped<>(Purchase.PurchasesResult::getPurchasesList, new PresentValues<>(
                new Seq<Optional<Purchase.PurchasesResult>>(
                        new Conditional<>(r -> r.getResponseCode() == BillingClient.BillingResponseCode.OK, () -> m_billingClient.queryPurchases("subs")),
                        new Conditional<>(r -> r.getResponseCode() == BillingClient.BillingResponseCode.OK, () -> m_billingClient.queryPurchases("inapp"))
                )))))
        );
    }


    private boolean hasAccess()
    {
        // Checks short-circuit in this order, so billing is queried first and the signed unlock
        // and trial only when earlier checks fail.
        return hasAnyPurchase()
                || hasNoSubscription()
                || isUnlockedBy("Google")
                || (getFreeTrialExpiry() > System.currentTimeMillis());

    }


    /**
     * Returns true if the user has a purchase from a trusted app in store.
     */
    private boolean hasStorePurchase()
    {
        String packageName = getContext().getPackageName();
        // For package names with this prefix any non-empty OK purchase list, subs first then
        // inapp, counts as a store purchase.
        if (packageName.startsWith("com.teldavo."))
        {
            Purchase.PurchasesResult purchases = m_billingClient.queryPurchases("subs");
            if (purchases.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases.getPurchasesList().size() > 0)
            {
                return true;
            }

            purchases = m_billingClient.queryPurchases("inapp");
            if (purchases.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases.getPurchasesList().size() > 0)
            {
                return true;
            }
        }
        // One specific package instead matches its SKUs against a pattern.
        if ("net.webis.calendarstore".equals(packageName))
        {
            // special case calendar store: match the purchased SKUs against a pattern
            return anyPurchaseMatches(Pattern.compile("898096f46252_\\d+_[\\w\\d_-]+"));
        }

        return false;
    }


    private boolean anyPurchaseMatches(Pattern pattern)
    {
        // One Matcher is reset for each SKU; matches() requires the whole SKU to fit the pattern.
        Matcher matcher = pattern.matcher("");

        return new First<>(getPurchasedSkus(), s -> matcher.reset(s).matches()).isPresent();
    }


    @Override
    public void onBillingServiceDisconnected()
    {
        // Reconnecting reruns the install chain, which builds a new client.
        connectBilling();
    }


    @Override
    public void onBillingSetupFinished(BillingResult result)
    {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {

            // A current purchase refreshes the signed unlock, so access persists through
            // isUnlockedBy for up to 30 days even when billing is unavailable later.
            if (hasAnyPurchase())
            {
                // renew the signature only if older than one hour
                long now = System.currentTimeMillis();
                long unlockTimestamp = m_preferences.getLong("unlocked_timestamp", -1);
                // Only rewritten when over an hour old: an unlock 2 hours old is renewed, one 30
                // minutes old is kept; the default -1 is always renewed.
                if (unlockTimestamp < now - 3600000L)
                {
                    m_preferences.edit()
                            .putLong("unlocked_timestamp", now)
                            .putString("unlocked_signature", computeSignature("Google", now))
                            .putString("unlocked_method", "Google")
                            .apply();
                }

            }

            // notify about the payment status
            getContext().getContentResolver().notifyChange(PaymentStatus.getContentUri(getContext()), null);
        }
        else
        {
            // Payment status is not notified when setup fails.
            Logger.error(LOG_TAG, "can't load inventory " + result.getDebugMessage());
        }
    }


    private String computeSignature(String paymentProcessor, long timestamp)
    {
        Context context = getContext();
        MessageDigest messageDigest;
        try
        {
            // If SHA-1 is unavailable the signature is the empty string.
            messageDigest = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e1)
        {
            return "";
        }

        RandomSecurityToken token = new RandomSecurityToken();
        // The token is used both to obtain and to unlock the secret before its value is read.
        Secret secret = SecretProvider.INSTANCE.getTokenSecret(context, "api_token", token);
        secret.unlock(context, token);

        // The hashed text is package name, processor, decimal timestamp and secret concatenated,
        // so isUnlockedBy must pass the exact stored processor and timestamp to reproduce it.
        StringBuilder data = new StringBuilder();
        data.append(context.getPackageName());
        data.append(paymentProcessor);
        data.append(timestamp);
        data.append(secret.getValue());

        // getBytes uses the platform default charset; the digest is Base64-encoded without line
        // breaks to fit in a preference string.
        return Base64.encodeToString(messageDigest.digest(data.toString().getBytes()), Base64.NO_WRAP);
    }


    /**
     * Downloads the icon from the given URL, scales it and saves it in the cache directory. Returns the new etag or null if the download failed.
     */
    private String downloadIcon(long id, String url, String etag, String filename)
    {
        try
        {
            URL urlObject = new URL(url);
            URLConnection connection = urlObject.openConnection();

            // The etag is sent quoted in an if-none-match header so the server can answer not
            // modified.
            if (!TextUtils.isEmpty(etag))
            {
                connection.addRequestProperty("if-none-match", '"' + etag + '"');
            }

            connection.connect();

            byte[] buffer = new byte[10240];

            try (InputStream input = new BufferedInputStream(urlObject.openStream()))
            {
                // A not-modified reply keeps the existing file and returns the old etag unchanged.
                if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    // file has not changed, skip the download
                    return etag;
                }

                // delete old file
                File outputFile = new File(m_cacheDir, filename);
                // The old file is deleted before the new content is read.
                outputFile.delete();

                // copy contents
                int byteCount = 0;
                // Reads in 10 KB chunks into a growable buffer, since the content length is not
                // known in advance.
                ChunkedByteBuffer byteBuffer = new ChunkedByteBuffer(20480);
                while ((byteCount = input.read(buffer)) != -1)
                {
                    byteBuffer.write(buffer, 0, byteCount);
                }
                ImageResizer resizer = new ImageResizer(byteBuffer.toByteArray());
                // Target edge is twice 48 density-independent pixels; at density 2.0 that is 192
                // px.
                int size = (int) (getContext().getResources().getDisplayMetrics().density * 48 * 2);
                resizer.scaleToFit(size, size);
                try (OutputStream output = new FileOutputStream(outputFile))
                {
                    output.write(resizer.toPngBytes());
                }

                // return new etag
                return StringUtils.unquote(connection.getHeaderField("Etag"));
            }
        }
        catch (FileNotFoundException e)
        {
            Logger.error(LOG_TAG, "Error occured while opening file to save.", e);
        }
        catch (IOException | IllegalArgumentException e)
        {
            Logger.error(LOG_TAG, "Error occured while trying to write the file to local storage.", e);
        }
        // Any failure returns null, so openAssetFile leaves the stored etag unchanged.
        return null;
    }


    /**
     * Add all given arguments to a new array.
     */
    private String[] appendArgs(String[] array, String... additional)
    {
        // With no caller arguments the additional array itself is returned; otherwise a new array
        // keeps caller arguments first, so ["x"] plus "calendar" gives ["x","calendar"].
        if (array == null || array.length == 0)
        {
            return additional;
        }

        String[] result = new String[array.length + additional.length];
        System.arraycopy(array, 0, result, 0, array.length);
        System.arraycopy(additional, 0, result, array.length, additional.length);
        return result;
    }


    /**
     * Brings the calendars of the current account in line with the enabled subscribed calendars. Enabled calendars without a calendar record
     * (CalendarDatabase.CalendarRecord) are added, records of calendars that are no longer enabled are removed. Finally the periodic sync is set up.
     */
    private void syncSubscribedCalendars()
    {
        Context context = getContext();
        // Without account and calendar permissions the method returns silently, leaving device
        // calendars and sync setup untouched.
        if (context.checkPermission(Manifest.permission.GET_ACCOUNTS, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED ||
                context.checkPermission(Manifest.permission.READ_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED ||
                context.checkPermission(Manifest.permission.WRITE_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        Cursor calendarCursor = m_database.query("subscribed_calendars_view", null, "calendar_enabled>0", null, null, null,
                null);

        boolean removePeriodicSync = false;

        CalendarDatabase calendarDatabase = new CalendarDatabase(context, m_account.name, m_account.type);

        // Collects the URIs of enabled calendars so the second pass can find device calendars that
        // are no longer enabled.
        List<String> checkedCalendars = new ArrayList<>(32);

        try
        {
            int idIndex = calendarCursor.getColumnIndex("_id");
            int calendarEnabledIndex = calendarCursor.getColumnIndex("calendar_enabled");
            int calendarColorIndex = calendarCursor.getColumnIndex("calendar_color");
            int calendarNameIndex = calendarCursor.getColumnIndex("calendar_name");
            int calendarCategoryIndex = calendarCursor.getColumnIndex("category");
            while (calendarCursor.moveToNext())
            {
                // The view is already filtered on calendar_enabled>0, so this check holds for
                // every row.
                if (calendarCursor.getInt(calendarEnabledIndex) > 0)
                {
                    Uri uri = SubscribedCalendars.getItemContentUri(getContext(), calendarCursor.getLong(idIndex));
                    // Device calendars are matched to subscribed calendars by their content URI
                    // stored as the calendar URL.
                    CalendarRecord record = calendarDatabase.findCalendar(uri.toString());
                    if (record == null)
                    {
                        if (debug)
                        {
                            Logger.verbose(LOG_TAG, "Adding synced calendar " + calendarCursor.getString(calendarNameIndex));
                        }

                        calendarDatabase.addCalendar(calendarCursor.getString(calendarNameIndex), uri.toString(), calendarCursor.getInt(calendarColorIndex), true,
                                true, calendarCursor.getString(calendarCategoryIndex));
                        // removePeriodicSync only decides whether commit is called below.
                        removePeriodicSync = true;
                    }

                    checkedCalendars.add(uri.toString());
                }
            }
        }
        finally
        {
            calendarCursor.close();
        }

        for (CalendarRecord record : calendarDatabase.getCalendars())
        {
            if (!checkedCalendars.contains(record.url))
            {
                // remove calendars that are no longer subscribed
                if (debug)
                {
                    Logger.verbose(LOG_TAG, "Unsyncing calendar " + record.displayName);
                }

                calendarDatabase.removeCalendar(record.id);
                removePeriodicSync = true;
            }
            else
            {
                // Removing matched URIs means a second device calendar with the same URL is no
                // longer found in the list and is removed.
                checkedCalendars.remove(record.url);
            }
        }

        if (removePeriodicSync)
        {
            Logger.info(LOG_TAG, "updating synced calendars");
            // Additions and removals are only written when commit is called.
            calendarDatabase.commit();
        }

        if (debug)
        {
            Logger.debug(LOG_TAG, String.format(Locale.ENGLISH, "Setting up sync every %d seconds",
                    getContext().getResources().getInteger(R.integer.teldavo_sync_interval_default_millis)));
        }
        // Sync is enabled and scheduled on every call, even when no calendar changed.
        ContentResolver.setSyncAutomatically(m_account, CalendarSyncContract.authority, true);
        ContentResolver.setIsSyncable(m_account, CalendarSyncContract.authority, 1);
        SyncScheduler.schedulePeriodicSync(m_account, getContext().getResources().getInteger(R.integer.teldavo_sync_interval_default_millis), new Bundle());
    }


    /**
     * Perform subscribed calendar synchronization.
     *
     * @param calendarId
     *         The id of the subscribed calendar.
     * @param syncedInThisSession
     *         Whether a sync of the calendar should be forced.
     */
    private void syncSubscribedCalendar(long calendarId, boolean syncedInThisSession)
    {
        Context context = getContext();
        // Without calendar permissions the device calendar is left untouched.
        if (context.checkPermission(Manifest.permission.READ_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED ||
                context.checkPermission(Manifest.permission.WRITE_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        CalendarDatabase calendarDatabase = new CalendarDatabase(context, m_account.name, m_account.type);

        String uri = SubscribedCalendars.getItemContentUri(context, calendarId).toString();

        Cursor cursor = m_database.query("subscribed_calendars_view", null, "_id=" + calendarId + " and " +
                "calendar_enabled>0", null, null, null, null);

        CalendarRecord calendarRecord = calendarDatabase.findCalendar(uri);
        try
        {
            // No row means the calendar was deleted or disabled, so its device calendar is removed
            // if present.
            if (cursor.getCount() == 0)
            {
                // cursor count will be 0 if the subscribed calendar has been unsubscribed
                if (calendarRecord != null)
                {
                    // found existing calendar in database. delete it.
                    calendarDatabase.removeCalendar(calendarRecord.id);
                    calendarDatabase.commit();
                }
            }
            else if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                String calendarName = cursor.getString(cursor.getColumnIndex("calendar_name"));
                // A null color is kept as null so it neither overwrites an existing calendar color
                // nor blocks creation.
                Integer calendarColor = cursor.isNull(cursor.getColumnIndex(("calendar_color"))) ? null
                        : cursor.getInt(cursor.getColumnIndex(("calendar_color")));
                boolean syncEnabled = cursor.getInt(cursor.getColumnIndex("sync_enabled")) > 0;
                String category = cursor.getString(cursor.getColumnIndex("category"));

                if (calendarRecord == null)
                {
                    // no calendar found, insert new calendar
                    calendarDatabase.addCalendar(calendarName, uri, calendarColor == null ? (int) (Math.random() * (256 * 256 * 256)) - 256 * 256 * 256
                            : calendarColor, syncEnabled, true, category);
                    calendarDatabase.commit();

                    // Adding a calendar enables sync for the account and schedules it every 30
                    // minutes.
                    ContentResolver.setSyncAutomatically(m_account, CalendarSyncContract.authority, true);
                    ContentResolver.setIsSyncable(m_account, CalendarSyncContract.authority, 1);
                    SyncScheduler.schedulePeriodicSync(m_account, 30 * 60 * 1000, new Bundle());
                }
                else
                {
                    // Only fields that differ from the device calendar are updated.
                    if (!TextUtils.equals(calendarName, calendarRecord.displayName))
                    {
                        calendarDatabase.setDisplayName(calendarRecord.id, calendarName);
                    }

                    if (!TextUtils.equals(category, calendarRecord.category))
                    {
                        calendarDatabase.updateCategory(calendarRecord.id, category);
                    }

                    if (calendarColor != null && calendarColor.intValue() != calendarRecord.color)
                    {
                        calendarDatabase.setColor(calendarRecord.id, calendarColor);
                    }

                    if (syncEnabled != calendarRecord.syncEnabled)
                    {
                        calendarDatabase.updateSyncEnabled(calendarRecord.id, syncEnabled);
                    }

                    if (syncedInThisSession && syncEnabled)
                    {
                        // reset the sync state to force a sync
                        calendarDatabase.setSyncToken(calendarRecord.id, "", false);
                    }

                    // Committed before the sync request so the sync sees the reset token.
                    calendarDatabase.commit();

                    if (syncedInThisSession && syncEnabled)
                    {
                        Bundle extras = new Bundle();
                        // Expedited and manual flags request that the sync run now rather than
                        // waiting for the periodic schedule.
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(m_account, CalendarSyncContract.authority, extras);
                    }
                }
            }
        }
        finally
        {
            cursor.close();
        }
    }


    /**
     * Queues a background download of the item at the given URL, unless a download of that URL is already queued. Once the item has been downloaded,
     * change notifications are sent for the given content Uri.
     *
     * @param uri
     *         The content Uri to notify.
     * @param id
     *         The ID for which the item is fetched, or 0 if only the URL is known.
     * @param url
     *         The URL of the item.
     * @param etag
     *         The known etag of the item or null.
     */
    private void queueItemDownload(final Uri uri, final long id, final String url, final String etag)
    {
        // Locking the set makes the check and add atomic, so two queries for the same URL queue
        // only one download.
        synchronized (pendingUrls)
        {
            if (!pendingUrls.contains(url))
            {
                pendingUrls.add(url);
                m_executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean success = true;
                        try
                        {
                            // A result of 0 from syncPage counts as failure and skips the
                            // notifications.
                            success = serviceHelper.syncPage(id, url, etag) != 0;
                        }
                        catch (Exception e)
                        {
                            Logger.error(LOG_TAG, "could not fetch item ", e);
                            success = false;
                        }
                        // The URL is removed before notifying, so a query triggered by the
                        // notification no longer sees the download as pending and returns null if
                        // still empty.
                        pendingUrls.remove(url);
                        if (success)
                        {
                            Context context = getContext();
                            Logger.info(LOG_TAG, "notify about change " + uri.toString());
                            // Notifies the requesting URI and every listing that could show the
                            // downloaded content.
                            m_contentResolver.notifyChange(uri, null);
                            m_contentResolver.notifyChange(Section.getItemsContentUri(context), null);
                            m_contentResolver.notifyChange(ContentItem.getSectionContentUri(context), null);
                            m_contentResolver.notifyChange(ContentItem.getContentUri(context), null);
                        }
                    }
                });
            }
            else
            {
                // A duplicate request is dropped; its URI is notified anyway when the first
                // download's notifications fire.
                Logger.info(LOG_TAG, "download already queued.");
            }
        }
    }
}
