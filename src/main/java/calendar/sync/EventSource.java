package calendar.sync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import app.source.info.IdEntity;
import app.source.CalendarSource;
import app.tree.walk.NodeEditor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the events of one calendar, keyed by their sync id, or by toString() when that is
 * null. An entity with the same key replaces the earlier one.
 */
public class EventSource implements NodeEditor, CursorListener   {
	
	private final CalendarDatabase store;
	private final Map<String,EventEntity> entities  = new HashMap<String, EventEntity>();
	
	private boolean loaded = false;
	
	
	private long calendarId;
	
	private Time rangeStart;
	private Time rangeEnd;

	
	/**
	 * The store is given the calendar and range here, before any query runs.
	 */
	public EventSource(CalendarDatabase store, long calId, Time start, Time end)
	{
		this.store = store;
		store.setCalendarId(calId);
		store.setRange(start,end);
		this.calendarId = calId;
		this.rangeStart = start;
		this.rangeEnd = end;
	}
	
	@Override
	public String getText() {
		return "org.dmfs.calendar.eventsSource";
	}

	@Override
	public String getVersion() {
		return null;
	}

	
	@Override
	public void remove(CalendarSource entity) throws Exception {
		// Only entities held in this source's map are deleted. Any other entity is ignored.
		if(entities.containsValue(entity))
		{
			((EventEntity) entity).delete();
		}
	}
	
	@Override
	public void setAttribute(String key, String data) throws Exception {

	}

	@Override
	public void preload(List<CalendarSource> events) throws Exception {

	}

	/**
	 * Only queries made of the flags in 0x43 are supported.
	 */
	@Override
	public boolean hasCapability(int query) {
		return (query & 0x43) == query;	
	}

	@Override
	public CalendarSource addChild(CalendarSource event)
			throws Exception {
		// Only IdEntity sources are accepted. The wrapped entity is also added to the map.
		if(!(event instanceof IdEntity))throw new Exception("Incompatible Source Entity");	
		EventEntity entity =  new EventEntity(event,store);
		String key = entity.getSyncId();
		if(key == null)key = entity.toString();
		entities.put(key,entity);
		return entity;
	}

	@Override
	public void onCursorChanged(Cursor c) {
	}

	@Override
	public CalendarSource[] getChildren() {
		// The store is queried only once. This source is passed as the listener, and
		// onCursorLoaded adds each delivered row to the map.
		if(!loaded)
		{
			store.query(calendarId,this);
			loaded = true;
		}
			
		return entities.values().toArray(new CalendarSource[entities.size()]);
		
	}
	
	@Override
	public void onCursorLoaded(Cursor cursor) {
		EventEntity entity =  new EventEntity(cursor,store);
		String key = entity.getSyncId();
		if(key == null)key = entity.toString();
		entities.put(key,entity);
	}

	/**
	 * Looks the entity up among the loaded ones and, within a time range,
	 * queries the store for it by its encoded id.
	 */
	@Override
	public CalendarSource findChild(CalendarSource event)
			throws Exception {
		if(!loaded)
			getChildren();
		String key = event.getSyncId();
		CalendarSource entity = entities.get(key);
		if(entity != null)
			return entity;
		// Without data, or with neither range bound set, the store is not queried and the lookup ends here.
		if(key == null || !(event instanceof IdEntity) || rangeStart == null && rangeEnd == null)return null;
		// This matches the encoding EventWriter uses, so stored ids compare equal.
		String encodedKey = Base64.encodeToString(key.getBytes(),Base64.URL_SAFE | Base64.NO_WRAP);
		if(store.queryBySyncId(calendarId,encodedKey,this) != null)
		{
			// A hit is read back from the map, where onCursorLoaded placed it under the same key.
			entity = entities.get(key);
			if(entity != null)return entity;
		}
		if(store.queryByUid(calendarId,encodedKey,this) != null)
		{
			entity = entities.get(key);
			if(entity != null)return entity;
		}
		return null;
	}

	@Override
	public boolean commit() throws Exception {
		boolean modified = false;

		for(EventEntity entry:entities.values())
		{
			modified |= entry.commit();
		}
		if(modified)
		{
			this.store.flush();
		}
		return modified;
	}


	
	

}
