package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.io.IOException;

import app.auth.AuthConfigurator;
import authscheme.AuthSchemeException;
import dav.errors.DavFailure;

import org.dmfs.android.authenticator.AuthSchemeHandler;

import util.log.Logger;

/**
 * Base class for sync adapter.
 */
abstract public class SyncAdapterBase extends AbstractThreadedSyncAdapter
{
    protected final Context context;

    protected final AccountManager accountManager;

    /**
     * This is set by subclasses through markResyncNeeded during performSync, and cleared at the
     * start of every sync run.
     */
    private boolean resyncNeeded = false;


    public SyncAdapterBase(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
        this.context = context;
        accountManager = AccountManager.get(context);
    }


    /**
     * The counter is kept as a string in the account's user data. A missing or unparseable value
     * counts as 0, and the incremented value is stored before it is returned, so it persists
     * across sync runs.
     */
    private int incrementFailureCount(Account account, String type)
    {
        String sSyncFailCount = accountManager.getUserData(account, type);
        int syncFailCount = 0;
        if (sSyncFailCount != null)
        {
            try
            {
                syncFailCount = Integer.parseInt(sSyncFailCount);
            }
            catch (NumberFormatException e)
            {
                syncFailCount = 0;
            }
        }

        syncFailCount++;
        accountManager.setUserData(account, type, Integer.toString(syncFailCount));
        Logger.error("org.dmfs.syncadapter.SyncAdapter", "sync failed " + syncFailCount + " time(s) in series. Failing counter: " + type);
        return syncFailCount;
    }


    /**
     * Child classes must call this method in {@link #performSync} if the sync adapter was able to perform a synchronization, but changes to remote
     * consequently caused changes in the local datastore. In that case another immediate synchronization is expected.
     */
    protected void markResyncNeeded()
    {
        resyncNeeded = true;
    }


    /**
     * Both name and type must match. The result is false once the account has been removed.
     */
    protected boolean hasAccount(Account account)
    {
        for (Account myAccount : accountManager.getAccountsByType(account.type))
        {
            if (myAccount.name.equals(account.name) && myAccount.type.equals(account.type))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Subclasses need to implement their actual sync algorithm in this method.
     *
     * @param account
     *         See {@link #onPerformSync} for details.
     * @param extras
     *         See {@link #onPerformSync} for details.
     * @param authority
     *         See {@link #onPerformSync} for details.
     * @param provider
     *         See {@link #onPerformSync} for details.
     * @param syncResult
     *         See {@link #onPerformSync} for details.
     *
     * @return true if the sync completed, false otherwise.
     */
    abstract protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                                           SyncResult syncResult, AuthConfigurator authConfigurator) throws Exception;


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {

        Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "starting sync ...");

        String sAuthtoken = accountManager.getUserData(account, "authtoken_type");
        // When no token type is stored, the "anonymous:" scheme is used.
        if (sAuthtoken == null)
        {
            sAuthtoken = "anonymous:";
        }

        try
        {
            // first get the most appropriate authScheme
            AuthConfigurator authConfigurator = AuthSchemeHandler.getHandler(context, sAuthtoken).getAuthToken(context, account).getAuthConfigurator(context);

            // reset the resync flag
            resyncNeeded = false;

            if (!performSync(account, extras, authority, provider, syncResult, authConfigurator))
            {
                // we should trigger another sync for this authority

                Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "sync incomplete - triggering another sync");

                // getInt returns 0 when the key is absent. An incomplete sync halves the reduction
                // factor on each retrigger, for example 8, 4, 2, and values of 2 or below remove
                // the key so the next run uses the full set.
                int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
                if (reduceSyncSet > 2)
                {
                    extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
                }
                else
                {
                    extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                }

                syncResult.moreRecordsToGet = true;

                // retrigger sync
                ContentResolver.requestSync(account, authority, extras);
                // Returning here skips the counter reset below, so only a completed run clears the
                // failure counters.
                return;
            }

            if (resyncNeeded)
            {
                // sync again, but this time without the REDUCESYNCSET flag
                Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "immediate resync necessary");
                // The resync runs with the full set and without the upload flag. If it is again
                // incomplete, another sync is requested, but the counters below are still reset.
                extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
                if (!performSync(account, extras, authority, provider, syncResult, authConfigurator))
                {
                    syncResult.moreRecordsToGet = true;
                    ContentResolver.requestSync(account, authority, extras);
                }
            }

            // set counters to 0
            accountManager.setUserData(account, "sync_fail_count", "0");
            accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
            accountManager.setUserData(account, "sync_bind_fail_count", "0");
            Logger.info("org.dmfs.syncadapter.SyncAdapter", "sync complete");
        }
        catch (IOException e)
        {
            /*
             * Generic IOException.
             */
            syncResult.stats.numIoExceptions++;
            return;
        }
        catch (DavFailure e)
        {
            Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
            return;
        }
        catch (AuthenticatorException e)
        {
            // This counter survives across runs and is reset only by a completed sync. Failures 1
            // and 2 return silently, and from the third on the error is logged.
            int failureCount = incrementFailureCount(account, "sync_bind_fail_count");
            if (failureCount < 3)
            {
                // give it another try
                return;
            }
            // otherwise we give up
            Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
            return;
        }
        catch (AuthSchemeException e)
        {
            Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
            return;
        }
        catch (OutOfMemoryError e)
        {
            /*
             * Out of memory: retry with a smaller sync set.
             */
            int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
            // Each OOM doubles the factor: 0, then 2, 4, 8 and so on up to 128. An OOM while at
            // 128, which is above 64, ends the retries without requesting another sync.
            if (reduceSyncSet > 64)
            {
                Logger.verbose("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
                // there is really something wrong here
                return;
            }

            Logger.error("org.dmfs.syncadapter.SyncAdapter", "out of memory! Triggering another sync with smaller sync set");
            if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
            {
                extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
            }
            else
            {
                extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
            }
            ContentResolver.requestSync(account, authority, extras);
        }
        catch (Exception e)
        {
            // Any other failure is logged and reported as a hard error, so there is no retry, and
            // no counter changes.
            Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
            syncResult.databaseError = true;
            return;
        }
    }
}
