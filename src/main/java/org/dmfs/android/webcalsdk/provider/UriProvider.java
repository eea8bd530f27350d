/*
 * Builds content URIs once per path for a single authority and caches them in a map, where the
 * null key holds the bare authority URI.
 */
package org.dmfs.android.webcalsdk.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple helper class to provide content provider {@link Uri}s.
 */
public class UriProvider
{

    public final String authority;

    private final Map<String, Uri> uriMap;


    UriProvider(String authority)
    {
        uriMap = new HashMap<String, Uri>();
        this.authority = authority;
        uriMap.put(null, Uri.parse("content://" + authority));
    }


    void addPath(String path)
    {
        uriMap.put(path, Uri.parse("content://" + authority + "/" + path));
    }


    public Uri getUri(String path)
    {
        // Returns null for any path that was never passed to addPath.
        return uriMap.get(path);
    }
}
