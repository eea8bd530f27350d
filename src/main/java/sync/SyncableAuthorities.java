package sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to get all syncable authorities for a given account.
 */
public class SyncableAuthorities
{
    /**
     * Returns a list of authorities that are syncable for the given account.
     *
     * @param account
     *            The account.
     * @param syncAutomaticallyOnly
     *            Set this to true to return only those authorities where sync is enabled.
     * @return A list of all syncable authorities for the given account.
     */
    public static List<String> getSyncableAuthorities(Account account, boolean syncAutomaticallyOnly)
    {
        List<String> result = new ArrayList<String>();

        // Several adapters can share one authority, so the contains check keeps each authority in
        // the list only once.
        for (SyncAdapterType sat : ContentResolver.getSyncAdapterTypes())
        {
            // getIsSyncable returns 0 for not syncable and a negative value for unknown, so only
            // positive values are included.
            if (ContentResolver.getIsSyncable(account, sat.authority) > 0
                    && !result.contains(sat.authority)
                    && (!syncAutomaticallyOnly || ContentResolver.getSyncAutomatically(account, sat.authority)))
            {
                result.add(sat.authority);
            }
        }

        return result;
    }

}
