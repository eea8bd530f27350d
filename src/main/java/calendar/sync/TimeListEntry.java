package calendar.sync;

import android.text.format.Time;

import app.source.info.TimeListEntity;
import app.source.CalendarSource;

import java.util.List;

/**
 * A list of times attached to a source id.
 */
public class TimeListEntry implements TimeListEntity {
	
	
	/**
	 * getSyncState returns this value: 5 for entries built from an id and list, 6 for entries copied
	 * from a source.
	 */
	int state = 5;
	public boolean loaded = false;
	
	public List<Time> times;
	public String sourceId;
	
	
	/**
	 * If the source is not a TimeListEntity, nothing is copied and loaded stays false.
	 */
	public TimeListEntry(CalendarSource entity) throws Exception
	{
		copyFrom(entity);
		state = 6;
	}
	
	public TimeListEntry(String sourceId, List<Time> time) {
		this.sourceId = sourceId;
		// The list is kept as given, so later changes to it by the caller show up here.
		this.times = time;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getVersionOf(String syncId) {
		return null;
	}

	public boolean isCompatible(CalendarSource event) {
		return event instanceof TimeListEntity;
	}

	@Override
	public void copyFrom(CalendarSource entity) throws Exception {
		if(isCompatible(entity))
		{
			this.times = ((TimeListEntity) entity).getTimes();
			this.sourceId = entity.getSyncId();
			this.loaded = true;
		}
	}
	
	@Override
	public boolean hasFeature(int flag) {
		return false;
	}
	
	
	@Override
	public boolean isSameContent(CalendarSource event) throws Exception {
		if(this.isSameEntity(event))
		{
			// Two null lists count as a match. Otherwise List.equals needs the same order and
			// equal elements, so [a, b] does not match [b, a].
			return ((this.times == null && ((TimeListEntity) event).getTimes() == null) || (this.times != null && this.times.equals(((TimeListEntity) event).getTimes())));
		}
		return false;
	}

	@Override
	public boolean isSameEntity(CalendarSource entity) throws Exception {
		return this.isCompatible(entity) && this.sourceId.equals(entity.getSyncId());
	}

	@Override
	public List<Time> getTimes() {
		return times;
	}

	@Override
	public int getSyncState() {
		return this.state;
	}

	@Override
	public boolean releaseResources() {
		// The entry can be released only until copyFrom has copied data from a source.
		return !loaded;
	}

 
    @Override
    public String getSyncId() throws Exception {
	return sourceId;
    }


}
