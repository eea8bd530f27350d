package compat;

/**
 * The calendar contract {@link calendar.CalendarContractCompat} under the name that its callers import.
 */
public class CalendarContract extends calendar.CalendarContractCompat
{
}
