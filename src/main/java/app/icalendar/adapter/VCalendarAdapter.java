package app.icalendar.adapter;

import android.text.TextUtils;

import app.settings.CalDavSyncAdapter;
import app.source.CalendarSource;
import app.source.info.ExtendedSource;
import app.source.info.IdEntity;
import app.sync.SyncSettings;
import app.tree.walk.NoDataException;
import app.tree.walk.NodeEditor;
import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.webcal.WebCalSource;
import util.log.Logger;

import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter over one VCALENDAR resource. Its entries list is filled lazily from the webcal source,
 * the first time children or sources are requested while it is empty.
 */
public class VCalendarAdapter implements IdEntity, NodeEditor
{
	/**
	 * Initializes the VCalendar class before any use.
	 */
	static
	{
		// Runs once when the class loads, so it always precedes every constructor and every use of
		// the calendar field.
		VCalendar.registerComponent();
	}

	private VCalendar calendar = null;
	private ArrayList<VComponentAdapter> entries = new ArrayList<VComponentAdapter>();
	private VComponentAdapter primaryEntry;
	private final WebCalSource webcal;
	private String eventUid = "";
	private int state = 5;
	private String calendarUrl = null;
	private String stamp = null;
	private boolean removed = false;
	private boolean changed = false;
	private IdEntity parentSource = null;

	public VCalendarAdapter(CalendarSource source, WebCalSource webcal) throws Exception
	{
		if (!isCompatible(source))
		{
			throw new IOException("incompatible syncClass");
		}
		// State stays 5 while the URL is fetched. It becomes 6 only after a fresh calendar exists,
		// and in state 6 loadCalendar never replaces that calendar from the webcal source.
		this.state = 5;
		this.calendarUrl = source.getSyncId();
		this.webcal = webcal;
		if (this.calendar == null)
		{
			this.calendar = (VCalendar) ComponentFactory.create("VCALENDAR", 29);
			this.changed = true;
		}
		this.state = 6;
		// The getChildren call inside copyFrom skips loadCalendar because state is already 6.
		copyFrom(source);
	}

	public VCalendarAdapter(WebCalSource webcal, String calendarUrl, String stamp, int state)
	{
		this.calendarUrl = calendarUrl;
		this.stamp = stamp;
		this.webcal = webcal;
		this.state = state;
	}

	@Override
	public String getVersion()
	{
		return this.stamp;
	}

	@Override
	public String getVersionOf(String syncId)
	{
		return null;
	}

	@Override
	public void remove(CalendarSource source) throws Exception
	{
		// Only adapters this calendar already holds are marked deleted. Any other source is
		// ignored without error.
		if (!this.entries.contains(source) || !(source instanceof VEventAdapter))
		{
			return;
		}
		((VEventAdapter) source).markDeleted();
		this.changed = true;
	}

	@Override
	public void setAttribute(String nodeName, String nodeValue) throws Exception
	{
		// ignored for now
	}

	@Override
	public void preload(List<CalendarSource> list) throws Exception
	{
		// ignored
	}

	@Override
	public boolean hasCapability(int state)
	{
		// Accepts only combinations of bits 1 and 4. So 0, 1, 4 and 5 pass, and 6 fails because
		// bit 2 lies outside the mask.
		return (state & 5) == state;
	}

	@Override
	public void copyFrom(CalendarSource source) throws Exception
	{
		if (!(source instanceof IdEntity))
		{
			throw new IOException("incompatible syncclass");
		}
		// Every current entry is marked deleted before the source's children are added, so only
		// the adapters created below stay unmarked.
		for (CalendarSource child : this.getChildren())
		{
			((VEventAdapter) child).markDeleted();
		}
		IdEntity cs = (IdEntity) source;
		for (CalendarSource child : cs.getSources())
		{
			// Called for its side effect of adding an adapter. It throws for any child that is not
			// an ExtendedSource.
			addChild(child);
		}

		this.parentSource = cs;
		this.changed = true;
	}

	@Override
	public boolean hasFeature(int syncFlag)
	{
		// True only for 0 and 1.
		return (1 & syncFlag) == syncFlag;
	}

	@Override
	public CalendarSource addChild(CalendarSource source) throws Exception
	{
		if (ExtendedSource.class.isInstance(source))
		{
			VComponentAdapter vea = new VEventAdapter(source, this.calendar);

			this.entries.add(vea);
			// The last non-exception adapter added becomes primaryEntry. Each new adapter gets the
			// current eventUid, which is empty until loadCalendar sets it.
			if (!vea.isException())
			{
				this.primaryEntry = vea;
			}
			vea.setUid(this.eventUid);
			this.changed = true;
			return vea;
		}
		throw new InvalidClassException("unexpected class");
	}

	@Override
	public CalendarSource[] getChildren() throws Exception
	{
		if (this.entries.size() == 0)
		{
			loadCalendar();
		}
		return this.entries.toArray(new CalendarSource[this.entries.size()]);
	}

	@Override
	public boolean isSameContent(CalendarSource source) throws Exception
	{
		// The cast is reached only after isSameEntity succeeds, and isSameEntity has already checked for
		// IdEntity.
		return source.getSyncState() == 1 && isSameEntity(source) && TextUtils.equals(this.stamp, ((IdEntity) source).getVersion());
	}

	@Override
	public boolean isSameEntity(CalendarSource source) throws Exception
	{
		return isCompatible(source) && TextUtils.equals(this.calendarUrl, source.getSyncId());
	}

	@Override
	public CalendarSource findChild(CalendarSource source) throws Exception
	{
		for (CalendarSource child : this.entries)
		{
			if (child.isSameEntity(source))
				return child;
		}
		return null;
	}

	protected boolean isCompatible(CalendarSource source)
	{
		return IdEntity.class.isInstance(source);
	}

	@Override
	public int getSyncState()
	{
		return this.state;
	}

	@Override
	public String getText()
	{
		return this.calendarUrl;
	}

	@Override
	public boolean commit() throws Exception
	{
		// A removed calendar reports true exactly once and then switches to state 4. From then on
		// this returns false.
		if (this.state == 4)
		{
			return false;
		}

		if (this.removed)
		{
			Logger.verbose("VCalendarAdapter", "removing VCalendar " + this.calendarUrl);
			this.removed = false;
			this.changed = false;
			this.state = 4;
			return true;
		}

		String tzid;
		Map<String, Object> cfg = new HashMap<String, Object>();
		boolean result = this.changed;
		for (VComponentAdapter child : this.entries)
		{
			// The getTimezone value is looked up as a time zone id. Found ids go into cfg so they are
			// resolved once per call, while ids that are not found are looked up and logged again.
			tzid = child.getTimezone();
			CalendarComponent c;
			if (!TextUtils.isEmpty(tzid) && !cfg.containsKey(tzid) && (c = SyncSettings.findTimeZone(tzid)) != null)
			{
				cfg.put(tzid, c);
			}
			else if (tzid != null && !cfg.containsKey(tzid))
			{
				// UTC names are not logged when no definition is found.
				if (!"Etc/UTC".equalsIgnoreCase(tzid) && !"UTC".equals(tzid))
					Logger.debug("VCalendarAdapter", "could not find definition for time zone: " + tzid + " in " + this.calendarUrl);
			}

			// Every child is checked and reset even after result is already true, because |= does
			// not short-circuit.
			result |= child.commit();
			child.resetState();
		}
		this.changed = false;

		return result;
	}

	@Override
	public boolean releaseResources()
	{
		// True only when no removal or change is pending, state is not 6, and every entry is
		// released. Only then is the parsed calendar dropped.
		boolean result = !this.removed && !this.changed && this.state != 6;
		for (CalendarSource child : this.entries)
		{
			result &= child.releaseResources();
		}
		if (result)
		{
			// everything is saved, so reset the calendar
			this.calendar = null;
		}

		return result;
	}

	@Override
	public String getSyncId() throws Exception
	{
		return this.calendarUrl;
	}

	@Override
	public Set<CalendarSource> getSources() throws Exception
	{
		// A load failure is rethrown only when reportBrokenEvents is set. Otherwise the entries
		// added before the failure are returned, possibly none.
		if (this.entries.size() == 0)
		{
			try
			{
				loadCalendar();
			}
			catch (Exception e)
			{
				if (CalDavSyncAdapter.reportBrokenEvents)
					throw e;
				else
					e.printStackTrace();
			}
		}

		return new HashSet<CalendarSource>(this.entries);
	}

	public void loadCalendar() throws Exception
	{
		// Skipped when a calendar is already present, when state is 6, or when there is no URL.
		if (this.calendar == null && this.state != 6 && !TextUtils.isEmpty(this.calendarUrl))
		{
			this.calendar = this.webcal.loadCalendar(this.calendarUrl);
			if (this.calendar == null)
			{
				Logger.error("VCalendarAdapter", "no calendar data returned for " + this.calendarUrl);
				throw new NoDataException("no calendar data returned for " + this.calendarUrl);
			}
			// A title passed to the constructor takes precedence. The calendar's own value is used
			// only when that title is empty.
			if (TextUtils.isEmpty(this.stamp))
			{
				this.stamp = this.calendar.getEtag();
			}

			try
			{
				Set<CalendarComponent> events = this.calendar.getComponents(VEvent.class);
				if (events != null && events.size() > 0)
				{
					for (CalendarComponent event : events)
					{
						VEventAdapter adapter = new VEventAdapter(this.calendar, (VEvent) event, this.calendarUrl, this.stamp, this.state);

						// When several events are not exceptions, the last one becomes primaryEntry
						// and supplies eventUid.
						if (!adapter.isException())
						{
							this.primaryEntry = adapter;
							this.eventUid = adapter.uid;
						}
						this.entries.add(adapter);
					}
				}
			}
			catch (Exception e)
			{
				// Wraps any failure with the URL. Entries added before the failure remain in the
				// list.
				throw new Exception("Could not process calendar data in " + this.calendarUrl, e);
			}

			// If every event is an exception, the uid comes from the first entry.
			if (this.primaryEntry == null && this.entries.size() > 0)
			{
				this.eventUid = this.entries.get(0).uid;
				Logger.verbose("VCalendarAdapter", "getting uid from first exception");
			}

			if (this.primaryEntry != null)
			{
				for (VComponentAdapter exception : this.entries)
				{
					// Exceptions are normalized only when the primary entry's all-day flag is
					// set.
					if (exception.isException() && this.primaryEntry.allDay)
					{
						((VEventAdapter) exception).normalizeRecurrenceId();
					}
				}
			}
		}
	}

	/**
	 * Marks this VCALENDAR as to be removed.
	 */
	public void markForRemoval()
	{
		// Also sets changed, so releaseResources returns false until commit has reported the removal.
		this.removed = true;
		this.changed = true;
	}

}
