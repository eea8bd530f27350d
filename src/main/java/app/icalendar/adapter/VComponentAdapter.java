package app.icalendar.adapter;

import android.text.format.Time;

import app.source.CalendarSource;
import app.tree.walk.NodeEditor;
import exceptions.CalendarParseException;
import calendar.sync.NumberedEntry;
import calendar.sync.PropertyEntity;
import calendar.sync.TextEntry;
import calendar.sync.TimeEntry;
import calendar.sync.TimeListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for leaf components. The tree methods return null or false, or do nothing, because these
 * nodes have no children. Subclasses supply the uid, the exception check and the state reset.
 */
public abstract class VComponentAdapter implements NodeEditor, CalendarSource
{
	public String uid;
	public boolean allDay;

	/**
	 * Properties are appended in call order, and repeated types are all kept.
	 */
	final List<CalendarSource> properties = new ArrayList<CalendarSource>();

	@Override
	public String getVersion()
	{
		return null;
	}

	@Override
	public void remove(CalendarSource ce) throws Exception
	{
		// this child has no children, so nothing will be here
	}

	public void addIntProperty(String type, int value)
	{
		this.properties.add(new NumberedEntry(type, value));
	}

	public void addTimeProperty(String type, Time time)
	{
		this.properties.add(new TimeEntry(type, time));
	}

	@Override
	public void setAttribute(String nodeName, String nodeValue) throws Exception
	{
		// unused for now
	}

	public void addTimeListProperty(String type, List<Time> timeList)
	{
		this.properties.add(new TimeListEntry(type, timeList));
	}

	public void addBooleanProperty(String type, boolean value)
	{
		this.properties.add(new PropertyEntity(type, value));
	}

	@Override
	public CalendarSource addChild(CalendarSource parent) throws Exception
	{
		return null;
	}

	@Override
	public CalendarSource[] getChildren() throws Exception
	{
		return null;
	}

	@Override
	public void preload(List<CalendarSource> list) throws Exception
	{
		// this child has no children, so nothing will be here
	}

	@Override
	public boolean hasCapability(int state)
	{
		return false;
	}

	@Override
	public CalendarSource findChild(CalendarSource ce) throws Exception
	{
		return null;
	}

	public void addStringProperty(String type, String value)
	{
		this.properties.add(new TextEntry(type, value));
	}

	@Override
	public String getText()
	{
		return null;
	}

	@Override
	public boolean commit() throws Exception
	{
		// The base reports no change. VCalendarAdapter calls this for each entry, followed
		// directly by resetState.
		return false;
	}

	public abstract boolean isException() throws Exception;

	public abstract String getTimezone();

	public abstract void setUid(String uid) throws CalendarParseException;

	public abstract void resetState();

}
