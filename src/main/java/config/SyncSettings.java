/*
 * Copies the add_default_alarm preference, default false, from the preferences file named after
 * the package plus _preferences into CalDavSyncAdapter's static flag. The flag changes again only
 * when apply runs again.
 */
package config;

import android.content.Context;

import app.settings.CalDavSyncAdapter;

/**
 * Applies the sync settings of the app's preferences that {@link CalDavSyncAdapter} does not read itself.
 */
public class SyncSettings
{
	public static void apply(Context context)
	{
		CalDavSyncAdapter.addDefaultAlarm = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("add_default_alarm", false);
	}
}
