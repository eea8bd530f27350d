/*
 * Synchronizes every sync-enabled calendar of one account between the local calendar database and
 * its remote collection. performSync first checks calendar permissions, then loads per-account
 * user data and app preferences into the static switches and local flags, and picks a batch size.
 * For each calendar it resolves the URL, configures a WebCalSource (authentication, timeout, user
 * agent, write access), and skips the calendar when the remote tag and local dirty state show
 * nothing to do. Otherwise a Synchronizer copies entries between the remote VCalendarSource and a
 * local EventSource, and the new tag, color, name and writability are saved. The static switches
 * are shared with other code and are reset on each run.
 */
package app.settings;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import app.auth.AuthConfigurator;

import app.tree.walk.LevelVisitor;
import app.tree.walk.Synchronizer;

import app.icalendar.adapter.VCalendarSource;

import calendar.sync.CalendarDatabase;
import calendar.sync.CalendarDatabase.CalendarRecord;
import calendar.sync.EventSource;

import dav.errors.DavException;

import encoding.StringUtils;

import org.dmfs.android.authenticator.Password;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.webcal.WebCalSource;

import dav.privileges.PrivilegeHolder;
import dav.privileges.PrivilegeHolder.Privilege;

import sync.SyncAdapterBase;

import config.SyncSettings;

import util.log.Logger;

/**
 * SyncAdapter that synchronizes the calendar collections of an account.
 */
public class CalDavSyncAdapter extends SyncAdapterBase
{

    /**
     * remove alarms with minutes=0
     */
    public static boolean removeZeroAlarms = false;

    /**
     * Whether to fix the event state
     */
    public static boolean fixEventState = false;

    /**
     * Whether to trust the time transparency property
     */
    public static boolean trustTimeTransparency;

    /**
     * Whether to sync attendees
     */
    public static boolean syncAttendees = false;

    /**
     * Whether to use enforce DTEND
     */
    public static boolean enforceDtend = false;

    /**
     * Whether broken events should be reported.
     */
    public static boolean reportBrokenEvents = false;

    /**
     * Whether events without alarms get an empty default alarm entry (set by {@link SyncSettings#apply}).
     */
    public static boolean addDefaultAlarm = false;

    /**
     * <p/>
     * Construct a CalDavSyncAdapter object instance bound to the specified Context.
     *
     * @param context
     *             Application context for this object.
     * @param autoInitialize
     *             passed on to the base class.
     */
    public CalDavSyncAdapter(Context context, boolean autoInitialize)
    {
        // Passes both arguments unchanged to SyncAdapterBase; this class keeps no per-instance
        // state of its own.
        super(context, autoInitialize);
    }

    /**
     * resolve WebCal URL from content provider URL
     *
     * @param context
     *             application context
     * @param url
     *             content provider url
     * @return the URL to sync from, or {@code null}
     */
    public final static String resolveSyncUrl(Context context, Uri url)
    {
        // Asks the content provider for the row behind a calendar URL of the form content:...;
        // performSync calls this before it builds a WebCalSource.
        Cursor c = context.getContentResolver().query(url, null, null, null, null);
        try
        {
            // Only a result with exactly one row is used; a null cursor, zero rows or several rows
            // all give null, and the caller then skips the calendar.
            if (c != null && c.getCount() == 1)
            {
                c.moveToFirst();
                String syncUrl = c.getString(c.getColumnIndex("url"));
                if (syncUrl != null && syncUrl.startsWith("webcal"))
                {
                    syncUrl = "http" + syncUrl.substring(6);
                }
                return syncUrl;
            }
            return null;
        }
        finally
        {
            // Closing in finally releases the cursor on the early returns and when getString
            // throws.
            if (c != null)
            {
                c.close();
            }
        }
    }

    @Override
    public boolean performSync(Account account, Bundle settings, String authority, ContentProviderClient provider, SyncResult syncResult, AuthConfigurator authConfigurator) throws Exception
    {
        Context context = getContext();
        // Both READ_CALENDAR and WRITE_CALENDAR must be granted; if either is missing it returns
        // true at once and touches neither the database nor the network.
        if (context.checkPermission(Manifest.permission.READ_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.WRITE_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
        {
            Logger.error("org.dmfs.caldav.syncadapter.SyncAdapter", "insufficient permissions, not syncing");
            return true;
        }
        Resources res = this.context.getResources();

        boolean upload = settings.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        // A "sync_window" extra equal to "long_term" forces a sync, which overrides the
        // clean-calendar and unchanged-tag shortcuts further down.
        boolean forceSync = "long_term".equals(settings.get("sync_window"));

        Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "is Upload: " + upload);

        SharedPreferences preferences = this.context.getSharedPreferences(this.context.getApplicationContext().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // A "sync_attendees" value in the account's user data takes precedence over the app
        // preference; the preference, defaulting to false, is used only when no account value is
        // set.
        syncAttendees = accountManager.getUserData(account, "sync_attendees") != null ? Boolean.parseBoolean(accountManager.getUserData(account, "sync_attendees")) : preferences.getBoolean("sync_attendees", false);
        removeZeroAlarms = preferences.getBoolean("remove_0_alarms", false);
        fixEventState = preferences.getBoolean("fix_event_state", true);
        SyncSettings.apply(this.context);
        final String syncUrl = accountManager.getUserData(account, "URL");
        String version = accountManager.getUserData(account, "VERSION");
        enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
        reportBrokenEvents = preferences.getBoolean("report_broken_events", false);
        String user = accountManager.getUserData(account, "USER");
        boolean forceReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
        boolean oneWaySync = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
        boolean preemptive = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
        String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");
        final String policyClass = accountManager.getUserData(account, "CONFLICTPOLICY");
        final String cert = accountManager.getUserData(account, "CERT");
        if (cert != null)
        {
            StringUtils.parseCertificate(cert);
        }

        // The reduction factor divides the batch size and sync limit of 300. A missing or zero
        // value becomes 1, giving 300 entries. Values above 150 are capped at 150, so 200 becomes
        // 150 and gives batches of 300 / 150 = 2 entries.
        int reduced = settings.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
        if (reduced == 0)
        {
            reduced = 1;
        }
        else
        {
            if (reduced * 2 > 300)
            {
                reduced = 300 / 2;
            }
        }

        if (reduced > 1)
        {
            Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "reducing sync set by factor " + reduced);
        }

        CalendarDatabase database = new CalendarDatabase(this.context, account.name, account.type);
        try
        {
            // If checking the attendees table throws, the table is reset and attendee sync is
            // switched off for the rest of this run; the next call resets the flag from settings.
            if (syncAttendees)
            {
                database.checkAttendeesTable();
            }
        }
        catch (Exception e)
        {
            database.resetAttendeesTable();
            Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "broken attendees table detected, disabling attendee sync");
            syncAttendees = false;
        }

        boolean compatMode = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));
        CalendarRecord[] calendars = database.getCalendars();
        String authScheme = null;
        boolean success = true;
        // The label lets the nested checks skip to the next calendar. Such a skip also bypasses
        // database.flush() at the end of the loop body.
        l_calendars:
        for (CalendarRecord calendar : calendars)
        {
            WebCalSource source = null;
            try
            {
                if (!calendar.syncEnabled)
                {
                    Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "skipping " + calendar.url);
                    continue;
                }

                // The non-short-circuit & still calls isDirty when the account is forced
                // read-only. The result is then false, so local changes never count as dirty in
                // that mode.
                final boolean isDirty = database.isDirty(calendar.id) & !forceReadOnly;
                // An upload-only request skips calendars with no local changes, unless a sync was
                // forced.
                if (upload && !isDirty && !forceSync)
                {
                    Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "not performing upload sync for clean calendar " + calendar.displayName);
                    continue;
                }
                String syncKey = calendar.syncToken;
                String calendarUrl = calendar.url;
                if (calendarUrl.startsWith("content:"))
                {
                    Uri url = Uri.parse(calendarUrl);
                    calendarUrl = resolveSyncUrl(this.context, url);
                    if (calendarUrl == null)
                    {
                        continue l_calendars;
                    }
                }
                // A calendar that has never synced has no token. Using "" keeps the later equals()
                // checks from failing on null, and such calendars never match a real tag.
                if (syncKey == null)
                {
                    syncKey = "";
                }
                Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "synctoken: " + syncKey);
                Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "Syncing calendar '" + calendar.displayName + "' with id " + calendar.id);

                source = new WebCalSource(this.context, calendarUrl);

                // no authentication for webcal calendars of a non-webcal account
                if (!(calendarUrl.startsWith("webcal") && (syncUrl == null || !syncUrl.startsWith("webcal"))))
                {
                    source.applyTo(authConfigurator);
                    source.setAuthScheme(authConfigurator.getSchemeFactory(), preemptive);
                }

                try
                {
                    // A missing or non-numeric "socket_timeout" makes parseInt throw. The
                    // exception is swallowed, and the source keeps its default timeout.
                    int timeout = Integer.parseInt(accountManager.getUserData(account, "socket_timeout"));
                    source.setSocketTimeout(timeout);
                }
                catch (Exception e)
                {
                    // ignore invalid values
                }
                if (!TextUtils.isEmpty(fakeUserAgent))
                {
                    source.setUserAgent(this.context, fakeUserAgent);
                }
                else
                {
                    // default user agent string from the resources
                    String pkgName = this.context.getPackageName();
                    // getIdentifier returns 0 when the package has no such string resource, so the
                    // default user agent is set only when it exists.
                    int userAgentId = res.getIdentifier("org_dmfs_android_webcal_sync_user_agent", "string", pkgName);
                    if (userAgentId > 0)
                    {
                        String userAgent = this.context.getString(userAgentId);
                        source.setUserAgent(this.context, userAgent);
                    }
                }

                if (!forceReadOnly)
                {
                    source.allowWrites();
                }
                else
                {
                    Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "one-way-sync enabled - syncing read only");
                }

                // authScheme is shared by all calendars of this run. Only the first calendar that
                // passes checkModified (or has the one listed host) pays for the check, and its
                // scheme name is reused. A failed check skips the calendar and leaves authScheme
                // null, so the next calendar checks again.
                if (authScheme == null)
                {
                    if (calendarUrl.startsWith("https://apidata.googleusercontent.com") || source.checkModified())
                    {
                        authScheme = source.getAuthSchemeName();
                    }
                    else
                    {
                        Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "url check failed");
                        continue l_calendars;
                    }
                }
                // Once the server is known to use BASIC, credentials are sent with the first
                // request instead of waiting for a challenge.
                if ("BASIC".equalsIgnoreCase(authScheme))
                {
                    source.setPreemptiveAuthentication(true);
                }
                boolean hasWritePrivileges = false;
                AbstractCalendarResource collection = source.getCalendarResource();
                if (collection instanceof PrivilegeHolder)
                {
                    // The collection counts as writable if it grants any of all, write,
                    // write_content or write_acl. Collections that are not PrivilegeHolders stay
                    // read-only.
                    hasWritePrivileges = ((PrivilegeHolder) collection).hasPrivilege(Privilege.all) || ((PrivilegeHolder) collection).hasPrivilege(Privilege.write)
                        || ((PrivilegeHolder) collection).hasPrivilege(Privilege.write_content) || ((PrivilegeHolder) collection).hasPrivilege(Privilege.write_acl);
                }

                // The scheme can still be null here if the earlier check returned no scheme name.
                if (authScheme == null)
                {
                    authScheme = source.getAuthSchemeName();
                    if (authScheme == null && !hasWritePrivileges)
                    {
                        // A retry with preemptive authentication is made only when no scheme was
                        // negotiated, no write privilege was seen and the configurator is a
                        // Password. The resource and its privileges are then fetched again.
                        if (authConfigurator instanceof Password)
                        {
                            Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "still not authenticated, enabling preemptive authentication");
                            source.setPreemptiveAuthentication(true);
                            collection = source.getCalendarResource();
                            hasWritePrivileges = false;
                            if (collection instanceof PrivilegeHolder)
                            {
                                hasWritePrivileges = ((PrivilegeHolder) collection).hasPrivilege(Privilege.all)
                                    || ((PrivilegeHolder) collection).hasPrivilege(Privilege.write)
                                    || ((PrivilegeHolder) collection).hasPrivilege(Privilege.write_content)
                                    || ((PrivilegeHolder) collection).hasPrivilege(Privilege.write_acl);
                            }
                        }
                    }

                    // The scheme is read again so that later calendars reuse whatever the retry
                    // negotiated.
                    authScheme = source.getAuthSchemeName();
                }

                // A collection that does not allow VEVENT is skipped, unless it is exclusive to
                // VTIMEZONE. Such a collection goes on to sync.
                if (!collection.isAllowed(AbstractCalendarResource.ResourceType.VEVENT))
                {
                    if (!collection.isExclusive(AbstractCalendarResource.ResourceType.VTIMEZONE))
                    {
                        Logger.error("org.dmfs.caldav.syncadapter.SyncAdapter", "calendar does not support VEVENT component");
                        continue l_calendars;
                    }
                }

                String ctag = collection.getTag();
                // Tags of two characters or fewer are never trusted as unchanged. If the tag
                // equals the stored token and nothing can be written back, the calendar has
                // nothing to sync.
                if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncKey) && (forceReadOnly || !hasWritePrivileges))
                {
                    Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, ctag did not change & collection is read only");
                    continue l_calendars;
                }
                // The same unchanged-tag test applies to writable collections, but only when there
                // are no local changes and the sync is not forced.
                if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncKey) && !isDirty && !forceSync)
                {
                    Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & ctag did not change");
                    continue l_calendars;
                }

                EventSource target;
                // With an unchanged remote tag during an upload, the source is only reset and no
                // remote listing is fetched. This lets the Synchronizer push local changes without
                // a download.
                if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncKey) && upload && !forceSync)
                {
                    Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no changes on remote collection, faking sync-collection");
                    source.reset();
                    target = new EventSource(database, calendar.id, null, null);
                }
                else
                {
                    target = new EventSource(database, calendar.id, null, null);
                    source.sync(null, false);
                }

                VCalendarSource vcs = new VCalendarSource(source);
                /* ------ SYNC ENTRIES ------- */
                Synchronizer sync = new Synchronizer(vcs, target, forceReadOnly || !hasWritePrivileges, forceReadOnly && oneWaySync);
                // The same 300 / reduced figure is used as the batch size and as the sync limit.
                // For example, a factor of 3 gives 100.
                sync.setBatchSize(300 / reduced);
                boolean synced = sync.sync(new LevelVisitor(1), 300 / reduced);
                // Pending changes are flushed only while the account still exists. If it was
                // removed mid-sync, the method returns true at once and skips the remaining
                // calendars.
                if (hasAccount(account))
                {
                    sync.flush();
                    if (source.isFlagged())
                    {
                        this.markResyncNeeded();
                    }
                }
                else
                {
                    Logger.warn("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during sync, not committing changes");
                    return true;
                }
                // One calendar that fails to sync makes the overall result false, but the loop
                // still goes on to the others.
                success &= synced;

                ctag = collection.getTag();
                // The tag is read again after the sync and stored only if it differs from the
                // token loaded at the start and the sync succeeded. Otherwise the next run sees
                // the old token and syncs again.
                if (!TextUtils.isEmpty(ctag) && !ctag.equals(calendar.syncToken) && synced)
                {
                    // update ctag
                    database.setSyncToken(calendar.id, ctag, true);
                    database.commit();
                }

                String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
                // Color, display name and writability are taken from the server by default. Only
                // an explicit "sync_color_and_name" value of anything but "true" turns this off.
                if (synced && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName)))
                {
                    Integer color = collection.getColor();
                    String displayName = collection.getDisplayName();
                    if (color != null && color.intValue() != calendar.color)
                    {
                        database.setColor(calendar.id, color.intValue());
                    }
                    if (displayName != null && !displayName.equals(calendar.displayName))
                    {
                        database.setDisplayName(calendar.id, displayName);
                    }
                    database.setWritable(calendar.id, hasWritePrivileges);
                }
                // Commits any color, name or writability changes. Tag changes were already
                // committed above.
                database.commit();
            }

            catch (DavException davException)
            {
                // let this calendar be and proceed with the next one; the sync reports the error
                Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", davException.getMessage());
                // A DAV error is counted as an I/O error in the SyncResult and the loop moves on.
                // Any other exception leaves performSync, but the finally block still shuts the
                // source down.
                syncResult.stats.numIoExceptions++;
            }
            finally
            {
                if (source != null)
                {
                    source.shutdown();
                }
            }

            // Runs only when the calendar's body finished or a DavException was caught. A continue
            // inside the try skips it.
            database.flush();
        }

        // Checked again after the loop, so the FULLSYNC flag is not written to an account that was
        // removed during the last commit.
        if (!this.hasAccount(account))
        {
            Logger.warn("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during commit");
            return true;
        }

        // Clears FULLSYNC once the loop has finished, even if some calendars failed or were
        // skipped; the return value still reports whether every synced calendar succeeded.
        accountManager.setUserData(account, "FULLSYNC", "false");
        return success;
    }
}
