/*
 * Maps component names to CalendarComponent classes in a static registry and builds instances
 * reflectively. create makes an empty component through its Integer constructor. createComponent
 * finds a BEGIN line and invokes the class's (HeaderLineReader, Integer) constructor, which reads
 * until its END and may call back here for nested components. Names that are not registered are
 * consumed up to their matching END and give null. Classes must be registered before reading, or
 * their components are skipped.
 */
package mail.mime;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import exceptions.CalendarParseException;
import exceptions.ICalendarParseException;

/**
 * Builds calendar components by their names (e.g. "VEVENT"). Each component class registers itself with {@link #addComponent(String, Class)}.
 */
public final class ComponentFactory
{
	/**
	 * Plain HashMap without synchronization, looked up by exact name; the readers pass upper-cased
	 * names, so keys must be upper case to be found while reading.
	 */
	private final static Map<String, Class<? extends CalendarComponent>> components = new HashMap<String, Class<? extends CalendarComponent>>();


	private ComponentFactory()
	{
	}


	public static void addComponent(String name, Class<? extends CalendarComponent> componentClass)
	{
		// Registering the same name again replaces the earlier class.
		components.put(name, componentClass);
	}


	/**
	 * @return a new empty component of the registered name.
	 */
	public static CalendarComponent create(String name, int flags) throws IllegalAccessException, InstantiationException, CalendarParseException
	{
		Class<? extends CalendarComponent> componentClass = components.get(name);
		if (componentClass == null)
		{
			throw new CalendarParseException("unknown component \"" + name + "\"");
		}
		try
		{
			// flags is boxed to Integer to match the required public constructor; an exception
			// thrown by that constructor comes back wrapped and becomes a CalendarParseException.
			return componentClass.getConstructor(Integer.class).newInstance(flags);
		}
		catch (NoSuchMethodException | InvocationTargetException e)
		{
			throw (CalendarParseException) new CalendarParseException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}


	/**
	 * Reads the next component: a BEGIN:&lt;NAME&gt; line, its content and its END. Components of names that are not registered are skipped.
	 *
	 * @return the component or <code>null</code> at the end of the stream.
	 */
	public static CalendarComponent createComponent(HeaderLineReader reader, int flags) throws IOException, ICalendarParseException
	{
		String line;
		while ((line = reader.readLogicalLine()) != null)
		{
			if (line.trim().length() == 0)
			{
				continue;
			}
			// Case is ignored and only the first six characters are checked, so "begin:vevent"
			// passes; any other non-blank line before a component is an error.
			if (!line.regionMatches(true, 0, "BEGIN:", 0, 6))
			{
				throw new ICalendarParseException("expected BEGIN, found \"" + line + "\"");
			}
			// A skipped, unregistered component gives null, and the loop goes on to look for the
			// next BEGIN.
			CalendarComponent component = createComponent(line.substring(6).trim().toUpperCase(Locale.ENGLISH), reader, flags);
			if (component != null)
			{
				return component;
			}
		}
		return null;
	}


	/**
	 * Builds the component registered under the name from the lines that follow its BEGIN line. An unregistered component is skipped up to its END
	 * line and gives <code>null</code>.
	 */
	static CalendarComponent createComponent(String name, HeaderLineReader reader, int flags) throws IOException, ICalendarParseException
	{
		// There is no fallback class: an unknown name is skipped.
		Class<? extends CalendarComponent> componentClass = components.get(name);
		if (componentClass == null)
		{
			skip(name, reader);
			return null;
		}
		Throwable error;
		try
		{
			// The constructor consumes lines from the shared reader, so on return the stream
			// stands after this component's END.
			return componentClass.getConstructor(HeaderLineReader.class, Integer.class).newInstance(reader, flags);
		}
		catch (InvocationTargetException e)
		{
			// Exceptions from inside the constructor are unwrapped, so IO and parse errors reach
			// the caller unchanged; any other cause, runtime ones included, is wrapped below.
			error = e.getCause();
			if (error instanceof IOException)
			{
				throw (IOException) error;
			}
			if (error instanceof ICalendarParseException)
			{
				throw (ICalendarParseException) error;
			}
		}
		catch (ReflectiveOperationException e)
		{
			// Covers a missing constructor or a class that can not be instantiated or accessed.
			error = e;
		}
		throw (ICalendarParseException) new ICalendarParseException("could not build \"" + name + "\"").initCause(error);
	}


	private static void skip(String name, HeaderLineReader reader) throws IOException, ICalendarParseException
	{
		// depth counts only nested BEGINs of this same name; other components inside are passed
		// over as ordinary lines.
		int depth = 0;
		String line;
		while ((line = reader.readLogicalLine()) != null)
		{
			String upper = line.trim().toUpperCase(Locale.ENGLISH);
			// Lines are trimmed and upper-cased and then compared exactly, so a BEGIN with
			// parameters or trailing text does not count.
			if (upper.equals("BEGIN:" + name))
			{
				depth++;
			}
			else if (upper.equals("END:" + name) && depth-- == 0)
			{
				// depth is tested before it is decremented: with one nested BEGIN the first END
				// takes depth from 1 to 0, and the second END, seen at 0, returns.
				return;
			}
		}
		// Reached when the stream ends inside the skipped component.
		throw new ICalendarParseException("missing END:" + name);
	}
}
