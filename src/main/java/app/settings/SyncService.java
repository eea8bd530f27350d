/*
 * Bound service that creates one CalDavSyncAdapter when the service is created and returns that
 * adapter's binder to every client that binds.
 */
package app.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The sync service that Android's SyncManager binds to run the syncs of the calendar authority: it hands out the binder of a
 * {@link CalDavSyncAdapter}.
 */
public class SyncService extends Service
{
	private CalDavSyncAdapter syncAdapter;


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Built with the application context, so the adapter does not keep the service itself.
		syncAdapter = new CalDavSyncAdapter(getApplicationContext(), true);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}
}
