/*
 * Holds a signed duration in separate week, day, hour, minute and second fields, parsed from text
 * or written as text and converted to and from milliseconds. parse and setFromMillis overwrite
 * every field, while toMillis and toString only read them. A value therefore round-trips through
 * toMillis and setFromMillis to whole seconds, though setFromMillis may regroup it, for example 8
 * days into 1 week and 1 day.
 */
package compat;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 5545 DURATION value such as "P1D", "-PT15M" or "P1W".
 */
public class Duration
{
	/**
	 * Group 1 is the sign, and groups 2 to 6 are weeks, days, hours, minutes and seconds. The
	 * lookahead after T demands a digit, so "PT" alone does not match.
	 */
	private final static Pattern DURATION_PATTERN = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?=\\d)(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	/**
	 * Sets the fields from a DURATION value. Weeks may be combined with the other parts.
	 */
	public void parse(String value) throws ParseException
	{
		Matcher m = DURATION_PATTERN.matcher(value == null ? "" : value.trim().toUpperCase(Locale.ENGLISH));
		// "P" and "-P" match with every number group null and are rejected here; so is null input,
		// which was turned into "".
		if (!m.matches() || m.group(2) == null && m.group(3) == null && m.group(4) == null && m.group(5) == null && m.group(6) == null)
		{
			throw new ParseException("invalid duration \"" + value + "\"", 0);
		}
		sign = "-".equals(m.group(1)) ? -1 : 1;
		weeks = toInt(m.group(2));
		days = toInt(m.group(3));
		hours = toInt(m.group(4));
		minutes = toInt(m.group(5));
		seconds = toInt(m.group(6));
	}


	/**
	 * A digit run beyond int range makes parseInt throw NumberFormatException, which parse does
	 * not catch.
	 */
	private static int toInt(String digits)
	{
		return digits == null ? 0 : Integer.parseInt(digits);
	}


	public long toMillis()
	{
		// 7L makes the arithmetic long from the start. For example, P1DT2H gives
		// (1*24+2)*3600*1000 = 93,600,000.
		return sign * ((((weeks * 7L + days) * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000;
	}


	/**
	 * Sets the fields from a length in milliseconds, whole weeks first; parts of a second are dropped.
	 */
	public void setFromMillis(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		long rest = Math.abs(millis) / 1000;
		// For example, 93,600,000 ms is 93,600 s, which gives 0 weeks and 1 day; the remaining
		// 7,200 s gives 2 hours, 0 minutes and 0 seconds.
		weeks = (int) (rest / (7 * 86400));
		rest %= 7 * 86400;
		days = (int) (rest / 86400);
		rest %= 86400;
		hours = (int) (rest / 3600);
		rest %= 3600;
		minutes = (int) (rest / 60);
		seconds = (int) (rest % 60);
	}


	/**
	 * @return the given time in milliseconds plus this duration.
	 */
	public long addTo(long millis)
	{
		return millis + toMillis();
	}


	/**
	 * @return the RFC 5545 form: only weeks give "PnW", otherwise weeks are counted as days.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(sign < 0 ? "-P" : "P");
		if (weeks != 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0)
		{
			return result.append(weeks).append('W').toString();
		}
		if (weeks != 0 || days != 0)
		{
			// Weeks mixed with other parts are folded into days, so 1 week and 2 days prints as
			// P9D.
			result.append(weeks * 7 + days).append('D');
		}
		if (hours != 0 || minutes != 0 || seconds != 0 || weeks == 0 && days == 0)
		{
			result.append('T');
			if (hours != 0)
			{
				result.append(hours).append('H');
			}
			if (minutes != 0)
			{
				result.append(minutes).append('M');
			}
			// Seconds are also written when hours and minutes are zero, so an all-zero duration
			// prints PT0S rather than a bare P.
			if (seconds != 0 || hours == 0 && minutes == 0)
			{
				result.append(seconds).append('S');
			}
		}
		return result.toString();
	}
}
