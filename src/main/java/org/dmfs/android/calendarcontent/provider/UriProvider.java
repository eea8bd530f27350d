package org.dmfs.android.calendarcontent.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains all paths and Uris of a single content provider ( i.e. share authority ).
 * 
 */
public class UriProvider
{

	/**
	 * The authority of the content provider. It can be used to construct URIs.
	 */
	public final String authority;

	/**
	 * A plain HashMap. getUriProvider adds every path before handing out the instance, inside its
	 * synchronized block.
	 */
	private final Map<String, Uri> uriMap = new HashMap<String, Uri>();


	/**
	 * Stores the authority (content:// + authority) for all paths as {@link Uri} instances in a map, which can be accessed using {@link #getUri(String)}.
	 * 
	 * @param authority
	 *            The authority of the content provider. <code>content://</code> will be added to the authority and {@link Uri} objects are created to
	 *            allow easy and fast access.
	 */
	UriProvider(String authority)
	{
		this.authority = authority;
		uriMap.put(null, Uri.parse("content://" + authority));
	}


	/**
	 * Adds a new path in the form of the part after the authority. For example: "contentitem", "section/items" ... This will be added to the authority and
	 * will be stored as a ready to use Uri in the internal Uri Map. To get the Uri use {@link #getUri(String)}.
	 * 
	 * @param path
	 *            The path to add e.g. {@link CalendarContentContract.ContentItem#CONTENT_URI_PATH}
	 */
	void addPath(String path)
	{
		uriMap.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	/**
	 * Returns the Uri for the given path. Use {@link Uri#buildUpon()} to add more parts to the path.
	 * 
	 * @param path
	 *            The path part you want. E.g. {@link CalendarContentContract.ContentItem#CONTENT_URI_PATH}
	 * @return The Uri of the path or <code>null</code> if the path has not been added.
	 */
	public Uri getUri(String path)
	{
		return uriMap.get(path);
	}

}
