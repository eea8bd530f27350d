/*
 * Stand-in for RecurrenceRule of the recurrence library org.dmfs.rfc5545 (not to be used here), written from its callers: parses and checks an
 * RRULE value in strict (RFC 5545) or lax (RFC 2445) mode and gives it back in normal form. It does not expand instances.
 */
package org.dmfs.rfc5545.recur;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no getters such as getFreq() and no iterator(), unlike the library's RecurrenceRule;
 * toString is the only way to read the rule back.
 */
public class RecurrenceRule
{
	/**
	 * Only two modes here; the library's RfcMode also has RFC2445_STRICT and RFC5545_LAX.
	 */
	public enum RfcMode
	{
		/**
		 * RFC 5545: upper-case known parts only, no empty or repeated parts, and the part combinations that RFC 5545 forbids are rejected.
		 */
		RFC5545_STRICT,
		/**
		 * RFC 2445 and real-world feeds: any letter case, empty and unknown (e.g. X-) parts are dropped, a repeated part keeps its first value.
		 */
		RFC2445_LAX
	}

	/**
	 * The parts in the order of the normal form.
	 */
	private final static List<String> PARTS = Arrays.asList("FREQ", "UNTIL", "COUNT", "INTERVAL", "BYSECOND", "BYMINUTE", "BYHOUR", "BYDAY",
		"BYMONTHDAY", "BYYEARDAY", "BYWEEKNO", "BYMONTH", "BYSETPOS", "WKST");
	private final static int FREQ = 0, UNTIL = 1, COUNT = 2, BYDAY = 7, BYMONTHDAY = 8, BYYEARDAY = 9, BYWEEKNO = 10;
	/**
	 * Smallest and largest absolute value of the numeric list parts, from BYSECOND to BYSETPOS (BYDAY is checked by its pattern); a negative
	 * minimum allows negative values.
	 */
	private final static int[][] RANGES = { { 0, 60 }, { 0, 59 }, { 0, 23 }, null, { -1, 31 }, { -1, 366 }, { -1, 53 }, { 1, 12 }, { -1, 366 } };
	private final static Pattern FREQ_PATTERN = Pattern.compile("SECONDLY|MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY|YEARLY");
	private final static Pattern UNTIL_PATTERN = Pattern.compile("\\d{8}(T\\d{6}Z?)?");
	private final static Pattern WEEKDAY_PATTERN = Pattern.compile("SU|MO|TU|WE|TH|FR|SA");
	private final static Pattern BYDAY_PATTERN = Pattern.compile("([+-]?\\d{1,2})?(SU|MO|TU|WE|TH|FR|SA)");

	private final String[] values = new String[PARTS.size()];


	/**
	 * No one-argument constructor here; the library's RecurrenceRule(String) parses with a default
	 * mode.
	 */
	public RecurrenceRule(String rule, RfcMode mode) throws InvalidRecurrenceRuleException
	{
		boolean strict = mode == RfcMode.RFC5545_STRICT;
		for (String part : rule.split(";", -1))
		{
			if (!strict)
			{
				part = part.trim().toUpperCase(Locale.ENGLISH);
			}
			int equals = part.indexOf('=');
			int index = PARTS.indexOf(equals < 0 ? part : part.substring(0, equals));
			if (index < 0 || equals < 0 || values[index] != null)
			{
				if (strict)
				{
					throw new InvalidRecurrenceRuleException("invalid part \"" + part + "\" in \"" + rule + "\"");
				}
				continue;
			}
			values[index] = normalize(index, part.substring(equals + 1), rule);
		}
		if (values[FREQ] == null)
		{
			throw new InvalidRecurrenceRuleException("no FREQ in \"" + rule + "\"");
		}
		if (strict)
		{
			String freq = values[FREQ];
			boolean numericDay = values[BYDAY] != null && values[BYDAY].matches(".*\\d.*");
			if (values[UNTIL] != null && values[COUNT] != null || values[BYWEEKNO] != null && !"YEARLY".equals(freq) || numericDay
				&& !"MONTHLY".equals(freq) && !"YEARLY".equals(freq) || values[BYMONTHDAY] != null && "WEEKLY".equals(freq) || values[BYYEARDAY] != null
				&& ("DAILY".equals(freq) || "WEEKLY".equals(freq) || "MONTHLY".equals(freq)))
			{
				throw new InvalidRecurrenceRuleException("parts not allowed together in \"" + rule + "\"");
			}
		}
	}


	/**
	 * Checks a value and gives its normal form: numbers without sign "+" and leading zeros.
	 */
	private static String normalize(int index, String value, String rule) throws InvalidRecurrenceRuleException
	{
		String part = PARTS.get(index);
		if (index == FREQ && FREQ_PATTERN.matcher(value).matches() || index == UNTIL && UNTIL_PATTERN.matcher(value).matches() || "WKST".equals(part)
			&& WEEKDAY_PATTERN.matcher(value).matches())
		{
			return value;
		}
		try
		{
			if (index == COUNT || "INTERVAL".equals(part))
			{
				int number = Integer.parseInt(value);
				if (number > 0)
				{
					return Integer.toString(number);
				}
			}
			else if (index > COUNT && index < PARTS.size() - 1)
			{
				StringBuilder result = new StringBuilder();
				for (String item : value.split(",", -1))
				{
					result.append(result.length() > 0 ? "," : "").append(index == BYDAY ? normalizeDay(item) : normalizeNumber(item, RANGES[index - 4]));
				}
				return result.toString();
			}
		}
		catch (IllegalArgumentException e)
		{
			// not a valid number or weekday, see below
		}
		throw new InvalidRecurrenceRuleException("invalid " + part + " \"" + value + "\" in \"" + rule + "\"");
	}


	private static String normalizeDay(String day)
	{
		Matcher m = BYDAY_PATTERN.matcher(day);
		if (!m.matches())
		{
			throw new IllegalArgumentException(day);
		}
		return m.group(1) == null ? day : normalizeNumber(m.group(1), new int[] { -1, 53 }) + m.group(2);
	}


	private static String normalizeNumber(String value, int[] range)
	{
		int number = Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
		int absolute = Math.abs(number);
		if (number < 0 && range[0] >= 0 || absolute < Math.abs(range[0]) || absolute > range[1])
		{
			throw new IllegalArgumentException(value);
		}
		return Integer.toString(number);
	}


	/**
	 * @return the rule in normal form: upper case, FREQ first and the other parts in a fixed order.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
			{
				result.append(result.length() > 0 ? ";" : "").append(PARTS.get(i)).append('=').append(values[i]);
			}
		}
		return result.toString();
	}
}
