/*
 * Stand-in for the exception of the recurrence library org.dmfs.rfc5545 (not to be used here): thrown by RecurrenceRule for an invalid rule.
 */
package org.dmfs.rfc5545.recur;

public class InvalidRecurrenceRuleException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidRecurrenceRuleException(String message)
	{
		super(message);
	}
}
