package calendar.sync;

import android.text.TextUtils;

import app.source.info.TextualEntity;
import app.source.CalendarSource;

/**
 * A text value attached to a source id.
 */
public class TextEntry implements TextualEntity {
	
	
	/**
	 * getSyncState returns this value: 5 for entries built from an id pair, 6 for entries copied from
	 * a source.
	 */
	int state = 5;
	public boolean loaded = false;
	
	public String value;
	public String sourceId;
	
	
	/**
	 * If the source is not a TextualEntity, nothing is copied and loaded stays false.
	 */
	public TextEntry(CalendarSource entity) throws Exception
	{
		copyFrom(entity);
		state = 6;
	}
	public TextEntry(String sourceId, String value) {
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
		return event instanceof TextualEntity;
	}

	@Override
	public void copyFrom(CalendarSource entity) throws Exception {
		if(isCompatible(entity))
		{
			this.value = ((TextualEntity) entity).getValue();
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
		// TextUtils.equals treats two null values as equal, so two entries without one still
		// match.
		return this.isSameEntity(event) && TextUtils.equals(this.value, ((TextualEntity) event).getValue());
	}

	@Override
	public boolean isSameEntity(CalendarSource entity) throws Exception {
		return this.isCompatible(entity) && this.sourceId.equals(entity.getSyncId());
	}

	@Override
	public String getValue() {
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
