/*
 * Collects content provider operations in memory and applies them as one batch through a
 * ContentResolver for a single authority. Callers add operations and then call execute, which
 * sends the whole queue and empties it whether or not the batch succeeded.
 */
package app.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import util.log.Logger;

public class BatchOperations
{
    private final String logTag = "org.dmfs.carddav.syncadapter.BatchOperations";

    ArrayList<ContentProviderOperation> operations;

    private final ContentResolver resolver;

    private final String authority;

    /**
     * Results of the most recent successful batch; left unchanged when a batch fails.
     */
    private ContentProviderResult[] results;

    public BatchOperations(ContentResolver resolver, String authority)
    {
        this.resolver = resolver;
        this.operations = new ArrayList<>();
        this.authority = authority;
    }

    public void add(final ContentProviderOperation operation)
    {
        this.operations.add(operation);
    }

    /**
     * Applies all queued operations in one batch and clears the queue.
     *
     * @return true if the batch was applied, false if there was nothing to do or it failed
     */
    public boolean execute()
    {
        // An empty queue returns false without calling the resolver, the same value a failure
        // gives.
        if(this.operations.size() == 0)
            return false;

        Logger.info(this.logTag, "executing " + this.operations.size() + " database operations");
        try
        {
            this.results = this.resolver.applyBatch(this.authority, this.operations);
        } catch (OperationApplicationException | RemoteException ex)
        {
            Logger.error(this.logTag, "storing contact data failed", ex);
            // Clearing on failure too means a failed batch is dropped rather than resent on the
            // next execute.
            this.operations.clear();
            return false;
        }
        Logger.verbose(this.logTag, "execution finished");
        this.operations.clear();
        return true;
    }

    public int getOperationCount()
    {
        return this.operations.size();
    }


}
