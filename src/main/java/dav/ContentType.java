/*
 * Keeps a Content-Type's media type: the text before the first semicolon, trimmed and lower-cased.
 * For example, "Text/Calendar; charset=utf-8" gives "text/calendar".
 */
package dav;

import java.util.Locale;

/**
 * A Content-Type header value; {@link #mimeType} is its media type without parameters, or null when there is none.
 */
public class ContentType
{
	public final String mimeType;


	public ContentType(String pContentType)
	{
		mimeType = pContentType == null ? null : pContentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
	}
}
