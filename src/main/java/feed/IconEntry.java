/*
 * Immutable value pair whose two fields are public and final; the constructor accepts null for
 * either.
 */
package feed;

/**
 * The icon of a catalog item: its URL and the ETag the content API gave for it.
 */
public class IconEntry
{
	public final String url;
	public final String etag;


	public IconEntry(String url, String etag)
	{
		this.url = url;
		this.etag = etag;
	}
}
