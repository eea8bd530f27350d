package calendar.sync;

import app.source.info.NumberedEntity;
import app.source.CalendarSource;

/**
 * A number attached to a source id.
 */
public class NumberedEntry implements NumberedEntity {
	
	
	/**
	 * getSyncState returns this value: 5 for entries built from an id pair, 6 for entries copied from
	 * a source.
	 */
	int state = 5;
	public boolean loaded = false;
	
	public int value;
	public String sourceId;
	
	
	/**
	 * If the source is not a NumberedEntity, nothing is copied and loaded stays false.
	 */
	public NumberedEntry(CalendarSource entity) throws Exception
	{
		copyFrom(entity);
		state = 6;
	}
	
	public NumberedEntry(String sourceId, int value) {
		this.sourceId = sourceId;
		this.value = value;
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
		return event instanceof NumberedEntity;
	}

	@Override
	public void copyFrom(CalendarSource entity) throws Exception {
		if(isCompatible(entity))
		{
			this.value = ((NumberedEntity) entity).getValue();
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
		// isSameEntity is checked first, so the cast is only reached for a NumberedEntity.
		return this.isSameEntity(event) && this.value == ((NumberedEntity) event).getValue();
	}

	@Override
	public boolean isSameEntity(CalendarSource entity) throws Exception {
		return this.isCompatible(entity) && this.sourceId.equals(entity.getSyncId());
	}

	@Override
	public int getValue() {
		return value;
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
