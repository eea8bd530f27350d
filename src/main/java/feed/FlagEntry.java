package feed;

/**
 * The icon of a catalog item: its URL and the ETag the content API gave for it.
 */
public class FlagEntry
{
	public final String url;
	public final String etag;


	public FlagEntry(String url, String etag)
	{
		this.url = url;
		this.etag = etag;
	}
}
