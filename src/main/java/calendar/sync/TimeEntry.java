package calendar.sync;

import android.text.format.Time;

import app.source.info.TimeEntity;
import app.source.CalendarSource;

/**
 * A time attached to a source id.
 */
public class TimeEntry implements TimeEntity {
	
	
	/**
	 * getSyncState returns this value: 5 for entries built from an id and time, 6 for entries copied
	 * from a source.
	 */
	int state = 5;
	public boolean loaded = false;
	
	public Time time;
	public String sourceId;
	
	
	/**
	 * If the source is not a TimeEntity, nothing is copied and loaded stays false.
	 */
	public TimeEntry(CalendarSource entity) throws Exception
	{
		copyFrom(entity);
		state = 6;
	}
	
	public TimeEntry(String sourceId, Time time) {
		this.sourceId = sourceId;
		this.time = time;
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
		return event instanceof TimeEntity;
	}

	@Override
	public void copyFrom(CalendarSource entity) throws Exception {
		if(isCompatible(entity))
		{
			this.time = ((TimeEntity) entity).getTime();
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
			// Two null times count as a match. Otherwise Time.equals decides, so a null on only
			// one side never matches.
			return ((this.time == null && ((TimeEntity) event).getTime() == null) || (this.time != null && this.time.equals(((TimeEntity) event).getTime())));
		}
		return false;
	}

	@Override
	public boolean isSameEntity(CalendarSource entity) throws Exception {
		return this.isCompatible(entity) && this.sourceId.equals(entity.getSyncId());
	}

	@Override
	public Time getTime() {
		return time;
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
