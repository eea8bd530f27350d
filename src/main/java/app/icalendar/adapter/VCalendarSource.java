/*
 * Keeps one VCalendarAdapter per calendar id in a map that addChild, getChildren and findChild
 * fill and that commit and remove act on. getChildren rebuilds entries from the id lists of the
 * WebCalSource, giving each a state by list. findChild reuses a mapped adapter or creates one for
 * a non-empty id. commit then commits every mapped adapter.
 */
package app.icalendar.adapter;

import android.text.TextUtils;

import app.source.CalendarSource;
import app.source.info.IdEntity;
import app.tree.walk.NodeEditor;
import org.dmfs.webcal.WebCalSource;
import util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VCalendarSource implements NodeEditor
{
	/**
	 * Keyed by sync id; a later put for the same id replaces the earlier adapter.
	 */
	private Map<String, VCalendarAdapter> calendars = new HashMap<String, VCalendarAdapter>();
	private boolean dirty = false;
	private final WebCalSource webcal;

	public VCalendarSource(WebCalSource webcal)
	{
		this.webcal = webcal;
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	@Override
	public void remove(CalendarSource source) throws Exception
	{
		if (source != null)
		{
			((VCalendarAdapter) source).markForRemoval();
			this.dirty = true;
		}
	}

	@Override
	public void setAttribute(String nodeName, String nodeValue) throws Exception
	{
		// ignored for now
	}

	@Override
	public void preload(List<CalendarSource> list) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		for (CalendarSource e : list)
		{
			String id = e.getSyncId();
			if (!TextUtils.isEmpty(id))
			{
				ids.add(id);
			}
		}
		// Only counts the non-empty ids; nothing is loaded here.
		Logger.verbose("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + ids.size() + " entities");
	}

	@Override
	public boolean hasCapability(int state)
	{
		// A state passes only if all its bits lie in the mask; with 0x12, state 0x02 passes while
		// 0x01 fails.
		if (this.webcal.isReturnMinimal())
		{
			return (state & 0x12) == state;
		}

		if (this.webcal.isIncremental())
		{
			return (state & 0x21) == state;
		}

		return (state & 0x11) == state;
	}

	@Override
	public CalendarSource addChild(CalendarSource source) throws Exception
	{
		if (IdEntity.class.isInstance(source))
		{
			VCalendarAdapter eventSource = new VCalendarAdapter(source, this.webcal);
			String id = eventSource.getSyncId();
			// Falls back to the source's toString so an adapter without a sync id still gets a
			// key.
			if (id == null)
			{
				id = source.toString();
			}
			this.calendars.put(id, eventSource);
			return eventSource;
		}
		return null;
	}

	@Override
	public CalendarSource[] getChildren()
	{
		Iterator<String> i = this.webcal.getIds();
		while (i.hasNext())
		{
			String id = i.next();
			// The three loops run in order, so an id that is also pending or deleted ends with
			// state 5 or 4.
			this.calendars.put(id, new VCalendarAdapter(this.webcal, id, this.webcal.getStamp(id), 3));
		}
		i = this.webcal.getPendingIds();
		while (i.hasNext())
		{
			String id = i.next();
			this.calendars.put(id, new VCalendarAdapter(this.webcal, id, this.webcal.getStamp(id), 5));
		}
		i = this.webcal.getDeletedIds();
		while (i.hasNext())
		{
			String id = i.next();
			this.calendars.put(id, new VCalendarAdapter(this.webcal, id, this.webcal.getStamp(id), 4));
		}

		return this.calendars.values().toArray(new CalendarSource[0]);
	}

	@Override
	public CalendarSource findChild(CalendarSource source) throws Exception
	{
		String id = source.getSyncId();
		CalendarSource entry = this.calendars.get(id);

		if (entry != null)
		{
			return entry;
		}

		if (!TextUtils.isEmpty(id))
		{
			// The empty stamp lets loadCalendar take the stamp from the calendar's etag.
			entry = new VCalendarAdapter(this.webcal, id, "", this.webcal.isReturnMinimal() ? 1 : 4);
			this.calendars.put(id, (VCalendarAdapter) entry);
			return entry;
		}

		return null;
	}

	@Override
	public String getText()
	{
		return "org.dmfs.vcalendaradapter.VCalendarSource";
	}

	@Override
	public boolean commit() throws Exception
	{
		boolean result = false;
		for (VCalendarAdapter cal : this.calendars.values())
		{
			// The |= keeps every calendar committing even after one has reported a change.
			result |= cal.commit();
		}

		this.dirty = false;
		return result;
	}

}
