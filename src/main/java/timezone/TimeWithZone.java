/*
 * Creates an Android Time whose zone is set from the constructor's string.
 */
package timezone;

import android.text.format.Time;

/**
 * A {@link Time} that is created in a given time zone.
 */
public class TimeWithZone extends Time
{
	public TimeWithZone(String timezone)
	{
		super(timezone);
	}
}
