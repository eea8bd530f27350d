/*
 * Finds the app's account of a configured type and creates it on demand. The account name and type
 * come from string resources looked up by name in the app's package and are cached in static
 * fields, so only the first call reads resources. getAccount always allows creation, while
 * getOrCreateAccount lets the caller forbid it and receive null instead.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class AccountHelper
{
    private static String accountName;

    private static String accountType;

    /**
     * Returns the first account the manager lists for the type, or null when there is none; with
     * several, which is first depends on AccountManager's order.
     */
    private static Account findAccount(AccountManager accountManager, String accountType)
    {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length > 0)
        {
            return accounts[0];
        }
        return null;
    }

    public static Account getAccount(Context context)
    {
        return getOrCreateAccount(context, true);
    }

    public static Account getOrCreateAccount(Context context, boolean allowCreateAccount)
    {
        if (accountName == null || accountType == null)
        {
            Resources res = context.getResources();
            final int accountNameId = res.getIdentifier("org_dmfs_android_calendarcontent_account_name", "string", context.getPackageName());
            final int accountTypeId = res.getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", context.getPackageName());

            // getIdentifier returns 0 when no string of that name exists, so missing configuration
            // fails at once with a RuntimeException.
            if (accountNameId == 0)
            {
                throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_calendarcontent_account_name?");
            }

            if (accountTypeId == 0)
            {
                throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_calendarcontent_account_type?");
            }

            accountName = res.getString(accountNameId);
            accountType = res.getString(accountTypeId);
        }

        final AccountManager accountManager = AccountManager.get(context);

        Account account = findAccount(accountManager, accountType);
        if (account != null)
        {
            return account;
        }

        if (allowCreateAccount)
        {
            account = new Account(accountName, accountType);
            // The account is added with no password, then marked with user data stored as strings:
            // sync_color_and_name is "false" and RO is "true".
            accountManager.addAccountExplicitly(account, null, new Bundle());
            accountManager.setUserData(account, "sync_color_and_name", Boolean.FALSE.toString());
            accountManager.setUserData(account,"RO", Boolean.TRUE.toString());

            return account;
        }

        return null;
    }
}
