/*
 * Holds the shared log tag; the private constructor prevents instances.
 */
package app.util;

/**
 * Log tags of the app.
 */
public final class LogTags
{
	public static final String TAG = "CalendarContent";


	private LogTags()
	{
	}
}
