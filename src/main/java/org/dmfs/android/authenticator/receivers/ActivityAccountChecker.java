/*
 * Enables or disables this app's own activities whenever the accounts on the device change, and
 * once at boot. It collects the distinct account types present, then reads each activity's
 * meta-data. An activity that names an account type and a requires-account flag is enabled exactly
 * when the presence of that type matches the flag. An activity whose flag is true is enabled only
 * while such an account exists; one whose flag is false is enabled only while none exists.
 */
package org.dmfs.android.authenticator.receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link BroadcastReceiver} that enables/disables activities depending on whether an account of the required type exists.
 */
public class ActivityAccountChecker extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Any other broadcast leaves every component state unchanged.
		if (!AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action) && !Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			return;
		}

		PackageManager pm = context.getPackageManager();

		// get all account types
		AccountManager am = AccountManager.get(context);
		Set<String> accountTypes = new HashSet<String>(20);
		for (Account account : am.getAccounts())
		{
			if (accountTypes.contains(account.type))
			{
				continue;
			}
			accountTypes.add(account.type);
		}

		try
		{
			// GET_DISABLED_COMPONENTS makes activities that an earlier run disabled appear in the
			// list, so they can be re-enabled, and GET_META_DATA fills metaData.
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
				| PackageManager.GET_META_DATA);

			// activities is null for a package that declares none
			for (ActivityInfo ainfo : info.activities == null ? new ActivityInfo[0] : info.activities)
			{
				// Activities missing either key are never touched.
				if (ainfo.metaData == null
					|| !ainfo.metaData.containsKey("org.dmfs.android.authenticator.ACCOUNT_TYPE")
					|| !ainfo.metaData.containsKey("org.dmfs.android.authenticator.REQUIRES_ACCOUNT"))
				{
					continue;
				}

				// Example: type present (true) and REQUIRES_ACCOUNT true gives enable; type
				// present and flag false gives disable; type absent and flag false gives enable.
				boolean enable = accountTypes.contains(ainfo.metaData.get("org.dmfs.android.authenticator.ACCOUNT_TYPE")) == ainfo.metaData
					.getBoolean("org.dmfs.android.authenticator.REQUIRES_ACCOUNT");
				// DONT_KILL_APP changes the component state without stopping the running process.
				pm.setComponentEnabledSetting(new ComponentName(ainfo.packageName, ainfo.name), enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch (NameNotFoundException e)
		{
			// don't disable anything
		}
	}
}
