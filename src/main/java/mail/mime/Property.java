package mail.mime;

/**
 * A property of a calendar component; its {@link #toString()} gives the content line.
 */
public interface Property
{
	/**
	 * @return the upper-case property name, e.g. "DTSTART".
	 */
	public String getName();
}
