/*
 * Tracks Google API client connection state through its callbacks: onConnected sets the connected
 * flag, while failure or suspension clears it. getLocation returns the stored location field,
 * which starts as null.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class PlayLocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    private boolean connected = false;
    private long lastConnectTime = 0;
    private Location location = null;

    public PlayLocationTracker(Context context)
    {
    }

    public Location getLocation()
    {
        return location;
    }

    /**
     * Formats as latitude and longitude joined by a comma with no space, for example 52.5,13.4, or
     * returns null when no location is held.
     */
    public String getLocationString()
    {
        Location location = getLocation();
        if (location == null)
        {
            return null;
        }
        return location.getLatitude() + "," + location.getLongitude();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        connected = false;
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        connected = false;
    }
}
