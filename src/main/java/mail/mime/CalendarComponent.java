/*
 * Holds a calendar component as two ordered lists, properties and subcomponents, and builds them
 * from unfolded content lines. The reading constructor pulls logical lines from a HeaderLineReader
 * after the BEGIN line has been consumed and matches each one against CONTENT_LINE. Nested BEGIN
 * lines go to ComponentFactory, which calls back into a subclass constructor on the same reader,
 * and known property names become entities through the subclass's getEntityClass. Nesting is
 * tracked only by that recursion. appendLines writes the tree back out depth first, with each
 * component's properties before its subcomponents.
 */
package mail.mime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.icalendar.VCalendarEntity;

import exceptions.CalendarParseException;
import exceptions.ICalendarParseException;

/**
 * A calendar component (VCALENDAR, VEVENT, VALARM, ...): its properties and its subcomponents, both in the order they were read or added.
 */
public abstract class CalendarComponent
{
	/**
	 * A content line: [group.]NAME, parameters ;PARAM[=value[,value]] with quoted values that may hold ':', ';' and ',', then ':' and the value.
	 */
	private final static Pattern CONTENT_LINE = Pattern.compile(
		"(?:([A-Za-z0-9-]+)\\.)?([A-Za-z0-9-]+)((?:;[A-Za-z0-9-]+(?:=(?:\"[^\"]*\"|[^\";:,]*)(?:,(?:\"[^\"]*\"|[^\";:,]*))*)?)*):(.*)", Pattern.DOTALL);
	/**
	 * Matches one ;NAME[=values] parameter inside group 3 of CONTENT_LINE: group 1 is the name,
	 * and group 2 is the raw value list with quotes and commas kept, or null when there is no '='.
	 */
	private final static Pattern PARAMETER = Pattern.compile(";([A-Za-z0-9-]+)(?:=((?:\"[^\"]*\"|[^\";:,]*)(?:,(?:\"[^\"]*\"|[^\";:,]*))*))?");

	/**
	 * Kept in read or insertion order; several properties of one name are all kept, as
	 * getProperties(String) returns them.
	 */
	private final ArrayList<Property> properties = new ArrayList<Property>();
	/**
	 * While reading, only components whose class is registered with ComponentFactory are added
	 * here.
	 */
	private final ArrayList<CalendarComponent> components = new ArrayList<CalendarComponent>();

	/**
	 * Creates an empty component.
	 */
	public CalendarComponent(Integer flags)
	{
		// the flags only matter while parsing
	}


	/**
	 * Reads the component's content lines, after its BEGIN line, up to its END line. BEGIN lines build subcomponents; properties the component does
	 * not know (e.g. X- properties) are skipped.
	 */
	public CalendarComponent(HeaderLineReader reader, Integer flags) throws IOException, ICalendarParseException
	{
		this(flags);
		String line;
		// A null line means the stream ended before this component's END, so the loop falls
		// through to the exception at the end.
		while ((line = reader.readLogicalLine()) != null)
		{
			if (line.trim().length() == 0)
			{
				continue;
			}
			Matcher m = CONTENT_LINE.matcher(line);
			if (!m.matches())
			{
				throw new ICalendarParseException("malformed content line \"" + line + "\"");
			}
			// Upper-casing with the English locale keeps matching independent of the default
			// locale. For "dtStart;TZID=X:1" the name is DTSTART, group 3 is ";TZID=X" and group 4
			// is "1".
			String name = m.group(2).toUpperCase(Locale.ENGLISH);
			// Any END closes this component whatever name follows it; the END's name is not
			// compared with the BEGIN.
			if ("END".equals(name))
			{
				return;
			}
			if ("BEGIN".equals(name))
			{
				// The factory reads the nested component up to its END from the same reader, so
				// afterwards the reader stands past it. An unregistered name gives null, and its
				// lines have already been skipped. Parameters on the BEGIN line are ignored.
				CalendarComponent component = ComponentFactory.createComponent(m.group(4).trim().toUpperCase(Locale.ENGLISH), reader, flags);
				if (component != null)
				{
					components.add(component);
				}
				continue;
			}
			Class<? extends VCalendarEntity> entityClass;
			try
			{
				// getEntityClass signals an unknown name by throwing. Such lines are dropped, not
				// kept as raw text, so they are missing from the output of appendLines.
				entityClass = getEntityClass(name);
			}
			catch (CalendarParseException e)
			{
				// not a property of this component
				continue;
			}
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			Matcher p = PARAMETER.matcher(m.group(3));
			while (p.find())
			{
				// Names are upper-cased and values kept raw, and a parameter without '=' maps to
				// null. A repeated name keeps the last value but stays at the position where it
				// first occurred in the LinkedHashMap.
				parameters.put(p.group(1).toUpperCase(Locale.ENGLISH), p.group(2));
			}
			try
			{
				// Group 1, the optional group prefix, may be null. Any reflection failure while
				// building the entity is rethrown as a parse error with the original as its cause.
				properties.add(VCalendarEntity.fromContentLine(entityClass, m.group(1), name, parameters, m.group(4), flags));
			}
			catch (ReflectiveOperationException e)
			{
				throw (ICalendarParseException) new ICalendarParseException("could not build \"" + name + "\"").initCause(e);
			}
		}
		// Reached only when the reader runs out before an END line.
		throw new ICalendarParseException("missing END");
	}


	/**
	 * @return the entity class of a property name.
	 * @throws CalendarParseException
	 *             if the component has no such property.
	 */
	protected abstract Class<? extends VCalendarEntity> getEntityClass(String name) throws CalendarParseException;


	/**
	 * @return all properties, in order.
	 */
	public List<Property> getProperties()
	{
		// Returns a copy, so changing the list does not change the component, though the Property
		// objects themselves are shared.
		return new ArrayList<Property>(properties);
	}


	/**
	 * @return the properties of the given name, in order.
	 */
	public List<Property> getProperties(String name)
	{
		List<Property> result = new ArrayList<Property>();
		for (Property property : properties)
		{
			// Names compare case-insensitively, so getProperties("dtstart") finds DTSTART.
			if (property.getName().equalsIgnoreCase(name))
			{
				result.add(property);
			}
		}
		return result;
	}


	/**
	 * @return the first property of the given name or <code>null</code>.
	 */
	public Property getProperty(String name)
	{
		List<Property> result = getProperties(name);
		// With several properties of the name this is the earliest one in the list.
		return result.isEmpty() ? null : result.get(0);
	}


	/**
	 * Adds a property.
	 */
	public void addProperty(Property property)
	{
		properties.add(property);
	}


	/**
	 * Removes a property.
	 */
	public void removeProperty(Property property)
	{
		// List.remove uses equals and removes only the first equal element.
		properties.remove(property);
	}


	/**
	 * Replaces all properties of the property's name by the property.
	 */
	public void setProperty(Property property)
	{
		// The old properties are removed first, so the new one goes to the end of the list, not to
		// the old position.
		removeProperties(property.getName());
		properties.add(property);
	}


	/**
	 * Removes all properties of the given name.
	 */
	public void removeProperties(String name)
	{
		// Removing through the iterator allows deleting while looping without a
		// ConcurrentModificationException.
		for (Iterator<Property> i = properties.iterator(); i.hasNext();)
		{
			if (i.next().getName().equalsIgnoreCase(name))
			{
				i.remove();
			}
		}
	}


	/**
	 * Adds a subcomponent.
	 */
	public void addComponent(CalendarComponent component)
	{
		components.add(component);
	}


	/**
	 * Removes a subcomponent.
	 */
	public void removeComponent(CalendarComponent component)
	{
		components.remove(component);
	}


	/**
	 * @return the subcomponents of exactly the given class, in order.
	 */
	public Set<CalendarComponent> getComponents(Class<? extends CalendarComponent> componentClass)
	{
		// LinkedHashSet keeps list order but collapses a component added twice into one entry.
		Set<CalendarComponent> result = new LinkedHashSet<CalendarComponent>();
		for (CalendarComponent component : components)
		{
			// The runtime class must match exactly, so instances of subclasses of componentClass
			// are not returned.
			if (component.getClass() == componentClass)
			{
				result.add(component);
			}
		}
		return result;
	}


	/**
	 * Appends the content lines of the properties, then those of the subcomponents. Subclasses wrap them in their BEGIN and END lines.
	 */
	public ArrayList<String> appendLines(ArrayList<String> raw)
	{
		for (Property property : properties)
		{
			// Each property's toString is taken as its whole content line; no folding is done
			// here.
			raw.add(property.toString());
		}
		for (CalendarComponent component : components)
		{
			// Subcomponents always follow all of this component's properties, whatever order they
			// were read in.
			component.appendLines(raw);
		}
		return raw;
	}
}
