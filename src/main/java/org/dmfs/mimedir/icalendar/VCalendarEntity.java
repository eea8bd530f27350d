/*
 * Models one property line: an optional group, a name, parameters in insertion order and a raw
 * value. Parsed lines come in through fromContentLine, which sets the raw value and decoder flags
 * directly, while constructors let subclasses transform a given value. toString writes the line
 * back in the same form.
 */
package org.dmfs.mimedir.icalendar;

import java.util.LinkedHashMap;
import java.util.Map;

import encoding.StringUtils;
import exceptions.MissingPropertyException;
import mail.mime.Property;

/**
 * A property of a calendar component: group, name, parameters and the value as it stands on the content line. Subclasses turn that value into
 * text, times or lists.
 */
public abstract class VCalendarEntity implements Property
{
	private final String group;
	private final String name;

	/**
	 * Parameter values as they stand on the content line (quoted where needed); <code>null</code> for a parameter without value.
	 */
	protected final Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * The value as it stands on the content line (escaped).
	 */
	protected String value;

	/**
	 * The decoder flags of the component the entity was read from.
	 */
	protected int flags;


	public VCalendarEntity(String group, String name, String value)
	{
		// A null group becomes "", which toString treats as having no group.
		this.group = group == null ? "" : group;
		this.name = name;
		this.value = value;
	}


	/**
	 * Builds an entity from a parsed content line; the value is taken as it stands on the line.
	 */
	public static VCalendarEntity fromContentLine(Class<? extends VCalendarEntity> entityClass, String group, String name, Map<String, String> parameters,
		String value, int flags) throws ReflectiveOperationException
	{
		// Needs a public (String, String, String) constructor. It is called with "", so subclass
		// handling of a given value, such as TextEntity's escaping, has nothing to change, and the
		// raw value is set afterwards. The parameters are copied, so later changes to the caller's
		// map do not reach the entity.
		VCalendarEntity entity = entityClass.getConstructor(String.class, String.class, String.class).newInstance(group, name, "");
		entity.parameters.putAll(parameters);
		entity.value = value;
		entity.flags = flags;
		return entity;
	}


	@Override
	public String getName()
	{
		return name;
	}


	/**
	 * Sets a parameter; a value with ':', ';' or ',' is quoted.
	 */
	public void setParameter(String parameter, String value)
	{
		// TZID=Europe/Berlin stays bare, while a value such as a:b is stored as "a:b" in quotes.
		parameters.put(parameter, StringUtils.indexOfAny(value, 0, ":;,") >= 0 ? "\"" + value + "\"" : value);
	}


	/**
	 * @return the unquoted value of a parameter or <code>null</code> if the entity does not have it.
	 */
	public String getParameter(String parameter) throws MissingPropertyException
	{
		return StringUtils.unquote(parameters.get(parameter));
	}


	/**
	 * @return the content line.
	 */
	@Override
	public String toString()
	{
		// Group "item1", name DTSTART, TZID=Europe/Berlin and value 20240101T120000 give
		// "item1.DTSTART;TZID=Europe/Berlin:20240101T120000".
		StringBuilder line = new StringBuilder(group.length() > 0 ? group + "." : "").append(name);
		for (Map.Entry<String, String> parameter : parameters.entrySet())
		{
			line.append(';').append(parameter.getKey());
			if (parameter.getValue() != null)
			{
				line.append('=').append(parameter.getValue());
			}
		}
		return line.append(':').append(value).toString();
	}
}
