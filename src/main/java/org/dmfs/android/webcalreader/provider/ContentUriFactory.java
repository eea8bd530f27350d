package org.dmfs.android.webcalreader.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Container class of the content provider Uri's.
 */
public class ContentUriFactory {
	
	/**
	 * The null key holds the bare authority uri; every other entry is authority plus one
	 * registered path.
	 */
	private final Map<String, Uri> uris = new HashMap<String, Uri>();
	
	public final String authority;
	
	
	/**
	 * Create a new content provider uri factory.
	 * 
	 * @param authority
	 *            The authority of the content provider as {@link String}.
	 */
	ContentUriFactory(String authority) {
		this.authority = authority;
		uris.put(null, Uri.parse("content://" + authority));
	}
	
	
	/**
	 * Register a path for the content provider.
	 * 
	 * @param path
	 *            The path as {@link String}.
	 */
	void registerPath(String path) {
		uris.put(path, Uri.parse("content://" + authority + "/" + path));
	}
	
	
	/**
	 * Returns a content uri for the given path.
	 * 
	 * @param path
	 *            The path as {@link String}.
	 * @return The content Uri registered for the path or <code>null</code>.
	 */
	public Uri getUri(String path) {
		// Unregistered paths give null, so callers rely on both contract paths being registered in
		// getUriProvider.
		return uris.get(path);
	}
	
}
