package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Helper class to create and find new accounts for the calendar provider sync. It uses two string resources: the name of the app's account
 * and the type of the app's account.
 */
public class WebCalAccountHelper
{
    /**
     * The resolved resource strings are cached for the whole process after the first successful
     * lookup.
     */
    private static String accountName = null;
    private static String accountType = null;


    /**
     * Query the account manager for accounts with the given type.
     *
     * @param accountManager
     *            The {@link AccountManager} instance.
     * @param accountType
     *            The account type to search for.
     * @return The account or <code>null</code> if no account was found.
     */
    private static Account findAccount(AccountManager accountManager, String accountType)
    {
        // Only the first account of the type is returned, and its name is not compared.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length > 0)
        {
            // there is already an account, just go ahead
            return accounts[0];
        }
        return null;
    }


    /**
     * Get the app's account.
     * <p>
     * <em>Note:</em>This method creates the account if it doesn't exist.
     * </p>
     * 
     * @param context
     *            The {@link Context} to access resources.
     * @return The app's {@link Account}.
     */
    public static Account getAccount(Context context)
    {
        return getOrCreateAccount(context, true);
    }


    /**
     * Get the app's account.
     * 
     * @param context
     *            The {@link Context} to access resources.
     * @param create
     *            Whether the account should be created automatically if it doesn't exist.
     * @return The app's {@link Account}, or <code>null</code> if not found and <code>create</code> is <code>false</code>.
     */
    public static Account getOrCreateAccount(Context context, boolean create)
    {
        if (accountName == null || accountType == null)
        {
            Resources resources = context.getResources();
            // The resources are looked up by name in the calling app's package, and getIdentifier
            // returns 0 when a resource is not defined.
            int nameRes = resources.getIdentifier("org_dmfs_android_webcalsdk_account_name", "string", context.getPackageName());
            int typeRes = resources.getIdentifier("org_dmfs_android_webcalsdk_account_type", "string", context.getPackageName());
            if (nameRes == 0)
            {
                throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_webcalsdk_account_name?");
            }
            if (typeRes == 0)
            {
                throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_webcalsdk_account_type?");
            }

            accountName = resources.getString(nameRes);
            accountType = resources.getString(typeRes);
        }

        AccountManager accountManager = AccountManager.get(context);
        // The existing account is matched by type only, so an account whose name differs from the
        // resource string is still returned.
        Account account = findAccount(accountManager, accountType);
        if (account != null)
        {
            // return found account
            return account;
        }
        if (create)
        {
            account = new Account(accountName, accountType);
            // The account is added with no password and an empty extras bundle.
            accountManager.addAccountExplicitly(account, null, new Bundle());
            // These initial user-data flags are set only on creation, never on accounts that
            // already exist.
            accountManager.setUserData(account, "sync_color_and_name", "false");
            accountManager.setUserData(account, "RO", "true");

            return account;
        }
        return null;
    }
}
