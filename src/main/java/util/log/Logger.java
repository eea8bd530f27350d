package util.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A wrapper class for android logging.
 */
public final class Logger
{

	/**
	 * Writes a log message at the given level.
	 * @param level Log level of the message
	 * @param tag Log tag
	 * @param msg Log message
	 * @return The number of bytes written.
	 */
	public static int println(int level, String tag, String msg)
	{
		// Returns what Log.println returns, the number of bytes written.
		return Log.println(level, tag, msg);
	}

	/**
	 * Send a {@link Log#DEBUG} log message.
	 * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @return Size of logged message in bytes
	 */
	public static int debug(String tag, String msg)
	{
		return println(Log.DEBUG, tag, msg);
	}

	/**
	 * Send an {@link Log#ERROR} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 * @return The number of bytes written.
	 */
	public static int error(String tag, String msg, Throwable tr)
	{
		if (isLoggable(tag, Log.ERROR))
		{
			// Only the overloads that take a Throwable check isLoggable. The others always pass
			// the message on to Log.println.
			return println(Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
		}
		return 0;
	}

	/**
	 * Handy function to get a loggable stack trace from a Throwable
	 * 
	 * @param tr
	 *            An exception to log
	 * @return the stack trace string
	 */
	public static String getStackTraceString(Throwable tr)
	{
		// A null Throwable adds an empty trace, so the message ends with a bare newline.
		if (tr == null)
		{
			return "";
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Checks to see whether or not a log for the specified tag is loggable at the specified level.
	 * 
	 * The default level of any tag is set to INFO. This means that any level above and including INFO will be logged. See android.util.Log.
	 * 
	 * Tags longer than 23 characters are shortened to their last 23 characters.
	 * 
	 * @param tag
	 *            The system log tag.
	 * @param level
	 *            The system log level with which the tag was logged.
	 * @return True if (level with which tag was logged) >= (tag's level setting), False otherwise.
	 */
	public static boolean isLoggable(String tag, int level)
	{
		// A null tag throws here.
		int length = tag.length();
		if (length > 23)
		{
			// Keeps the last 23 characters, so a 30-character tag becomes substring(7, 30). Only
			// this check uses the shortened tag, while println still receives the full tag.
			tag = tag.substring(length - 23, length);
		}
		return Log.isLoggable(tag, level);
	}

	/**
	 * Send an {@link Log#ERROR} log message.
	 * @param tag
	 *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int error(String tag, String msg)
	{
		return println(Log.ERROR, tag, msg);
	}

	/**
	 * Send a {@link Log#VERBOSE} log message.
	 * @param tag
	 *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int verbose(String tag, String msg)
	{
		return println(Log.VERBOSE, tag, msg);
	}

	/**
	 * Send a {@link Log#VERBOSE} log message. Logs an exception too.
	 * @param tag
	 *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 * @return The number of bytes written.
	 */
	public static int verbose(String tag, String msg, Throwable tr)
	{
		if (isLoggable(tag, Log.VERBOSE))
		{
			return println(Log.VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
		}
		return 0;
	}

	/**
	 * Send an {@link Log#INFO} log message.
	 * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @return Size of logged message in bytes 
	 */
	public static int info(String tag, String msg)
	{
		return println(Log.INFO, tag, msg);
	}

	/**
	 * Send an {@link Log#WARN} log message.
	 * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @return Size of logged message in bytes
	 */
	public static int warn(String tag, String msg)
	{
		return println(Log.WARN, tag, msg);
	}
}
