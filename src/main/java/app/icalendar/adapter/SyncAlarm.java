/*
 * Wraps one VALARM of a VEvent as an alarm entry that sync code can compare with, copy from and
 * write back into the event. One constructor loads the method and minutes from an existing alarm's
 * ACTION and TRIGGER properties. The other copies them from a compatible source and starts at sync
 * state 6, so the next applyChanges writes the alarm. Callers set markedForRemoval or needsUpdate
 * (or call markForRemoval), then call applyChanges to edit the event; releaseResources drops the
 * event and alarm references only when nothing is pending. Entries match through getSyncId, which
 * is built from the method and the minutes.
 */
package app.icalendar.adapter;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.UUID;

import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

import compat.Duration;
import timezone.TimeWithZone;
import app.settings.CalDavSyncAdapter;
import app.source.CalendarSource;
import app.source.info.AlarmEntry;
import encoding.ContentLineException;
import mail.mime.ComponentFactory;
import mail.mime.Property;
import util.log.Logger;
import exceptions.CalendarParseException;
import exceptions.InvalidComponentException;
import exceptions.MissingPropertyException;
import exceptions.SyntaxException;

/**
 * Represents a VAlarm of a VEvent for synchronisation.
 */
public class SyncAlarm implements AlarmEntry {
	/**
	 * Minutes before the reference start at which the alarm fires; the value is positive when the
	 * alarm fires before the start.
	 */
	private int minutesBefore;
	/**
	 * Method code: ACTION AUDIO, DISPLAY and PROCEDURE load as 1, EMAIL as 2 and NONE as -1, while
	 * a missing or unknown ACTION leaves 0.
	 */
	private int method;
	private VEvent event;
	private VAlarm alarm;
	private int syncState;
	public boolean markedForRemoval = false;
	public boolean needsUpdate = false;
	
	public SyncAlarm(CalendarSource source, VEvent event) throws Exception {
		super();
		if (!isCompatible(source)) {
			throw new IOException("incompatible syncClass");
		}
		// Sync state 6 makes applyChanges write the alarm and makes releaseResources keep its
		// references.
		this.syncState = 6;
		this.event = event;
		this.copyFrom(source);
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : "
				+ this.minutesBefore + "   " + this.method);
	}

	@SuppressWarnings("rawtypes")
	public SyncAlarm(VEvent event, VAlarm alarm, int syncState,
			long startMillis, long endMillis) throws InvalidComponentException,
			ContentLineException, ParseException, InvalidAlarmException {
		super();
		this.alarm = alarm;
		this.event = event;
		this.syncState = syncState;
		this.method = 0;
		Iterator it = alarm.getProperties().iterator();
		while (it.hasNext()) {
			final Property p = (Property) it.next();
			if ("ACTION".equalsIgnoreCase(p.getName())) {
				final String action = ((TextEntity) p).getValue();
				if ("AUDIO".equalsIgnoreCase(action)) {
					this.method = 1;
				} else if ("EMAIL".equalsIgnoreCase(action)) {
					this.method = 2;
				} else if ("PROCEDURE".equalsIgnoreCase(action)
						|| "DISPLAY".equalsIgnoreCase(action)) {
					this.method = 1;
				} else if ("NONE".equalsIgnoreCase(action)) {
					this.method = -1;
				}
			} else if ("TRIGGER".equalsIgnoreCase(p.getName())) {
				final String triggerDateOrDuration = new String(
						((TextEntity) p).getValue());
				long diffInMillis;
				long millisPerMinute;
				// A value containing a P is parsed as a duration; any other value is parsed as a
				// date-time in the device's current time zone.
				if (triggerDateOrDuration.contains("P")) {
					// the trigger is a duration
					Duration d = new Duration();
					d.parse(triggerDateOrDuration);
					diffInMillis = d.toMillis();
					// Dividing by a negative minute turns a negative offset into a positive count,
					// so a duration of -900000 ms gives 15 minutes.
					millisPerMinute = -DateUtils.MINUTE_IN_MILLIS;
				} else {
					// the trigger is an absolute date-time, relative to the given reference time
					Time inputToParse = new TimeWithZone(Time.getCurrentTimezone());
					inputToParse.parse(triggerDateOrDuration);
					// For an absolute trigger, a start at 10:00 and a trigger at 9:30 give 1800000
					// ms, which is 30 minutes.
					diffInMillis = startMillis - inputToParse.toMillis(false);
					millisPerMinute = DateUtils.MINUTE_IN_MILLIS;
				}
				// Integer division truncates toward zero, so partial minutes are dropped.
				this.minutesBefore = (int) ((diffInMillis) / millisPerMinute);
			}
		}

		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: "
				+ this.minutesBefore + "   " + this.method);
	}

	@Override
    public String getVersion() {
		return null;
	}

	@Override
	public String getVersionOf(String syncId) {
		return null;
	}

	protected boolean isCompatible(CalendarSource source) {
		if (source instanceof AlarmEntry) {
			return true;
		}
		return false;
	}

	@Override
	public void copyFrom(CalendarSource source) throws Exception {
		if (this.isCompatible(source)) {
			AlarmEntry evaluationSource = (AlarmEntry) source;
			this.method = evaluationSource.getMethod();
			this.minutesBefore = evaluationSource.getMinutes();
		}

	}

	@Override
	public boolean hasFeature(int flag) {
		// True only for flag 0, so no feature is ever reported.
		return (0 & flag) == flag;
	}

	public boolean applyChanges() throws IllegalAccessException,
			InstantiationException, CalendarParseException,
			SyntaxException, MissingPropertyException {
		// Removal detaches the VALARM only if both references are still held, then clears the flag
		// and reports a change even when nothing was attached.
		if (this.markedForRemoval) {
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + this.minutesBefore);
			if (this.event != null && this.alarm != null) {
				this.event.removeComponent(this.alarm);
			}
			this.markedForRemoval = false;
			return true;
		} else if (this.needsUpdate || this.syncState == 6) {
			if (this.event == null) {
				return false;
			}
			// With the removeZeroAlarms setting on, a zero-minute alarm is not written and stays
			// pending.
			if (CalDavSyncAdapter.removeZeroAlarms && this.minutesBefore==0){
				return false;
			}
			// Methods 2 and 3 are not written back, and needsUpdate is left as it was.
			if (this.method == 2 || this.method == 3) {
				return false;
			}
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + this.minutesBefore);
			// A new VALARM is created and attached only when the entry has none yet, so later
			// calls edit the same component.
			if (this.alarm == null) {
				this.alarm = (VAlarm) ComponentFactory.create("VALARM", 29);
				this.event.addComponent(this.alarm);
			}
			// remove all triggers
			@SuppressWarnings("rawtypes")
			Iterator it = this.alarm.getProperties("TRIGGER")
					.iterator();
			// Existing TRIGGER properties are removed first so the duration added below does not
			// sit beside an old one.
			while (it.hasNext()) {
				final Property p = (Property) it.next();
				this.alarm.removeProperty(p);
			}
			final Duration d = new Duration();
			// Minutes are turned into negative milliseconds, the reverse of the loading path: 15
			// becomes -900000.
			d.setFromMillis(this.minutesBefore * 60 * -1000);
			VCalendarEntity newTrigger = (TextEntity) VAlarm.create("",
					"TRIGGER", d.toString());
			newTrigger.setParameter("VALUE", "DURATION");
			this.alarm.addProperty(newTrigger);
			// Methods 0 and 1 are written as DISPLAY, and -1 as NONE with an absolute trigger; any
			// other code that reaches here keeps its current ACTION.
			switch (this.method) {
			case 0:
			case 1:
				this.alarm.setProperty(VAlarm.create("", "ACTION", "DISPLAY"));
				break;
			case -1:
				// a disabled alarm gets a fixed trigger in the past
				this.alarm.setProperty(VAlarm.create("", "ACTION", "NONE"));
				newTrigger = (TextEntity) VAlarm.create("",
						"TRIGGER", "19760401T005545Z");
				newTrigger.setParameter("VALUE",
						"DATE-TIME");
				this.alarm.setProperty (newTrigger);
				this.alarm.setProperty(VAlarm.create("",
						"X-APPLE-DEFAULT-ALARM", "TRUE"));
				break;
			}
			// DESCRIPTION and a random X-WR-ALARMUID are added only if absent, so repeated writes
			// keep the existing values.
			if (this.alarm.getProperties("DESCRIPTION").size() == 0){
				this.alarm.addProperty(VAlarm.create("", "DESCRIPTION", "Default Event Notification"));
			}
			if (this.alarm.getProperties("X-WR-ALARMUID").size() == 0){
				this.alarm.addProperty(VAlarm.create("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
			}
			this.needsUpdate = false;
			// Sync state 1 with needsUpdate false stops further writes until the entry is marked
			// again, and lets releaseResources succeed.
			this.syncState = 1;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSameContent(CalendarSource source) throws Exception {
		if (!this.isSameEntity(source)) {
			return false;
		}
		// Only the method is compared here; the minutes are part of the sync id that isSameEntity
		// checks.
		return ((AlarmEntry) source).getMethod() == this.method;
	}

	@Override
	public int getMinutes() {
		return minutesBefore;
	}
	
	@Override
	public boolean isSameEntity(CalendarSource source) throws Exception {
		return this.isCompatible(source) && this.getSyncId().equals(source.getSyncId());
	}

	@Override
	public int getMethod() {
		return this.method;
	}

	@Override
	public int getSyncState() {
		return this.syncState;
	}

	public void markForRemoval() {
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
		this.markedForRemoval = true;
	}

	@Override
	public boolean releaseResources() {
		// References are kept while a write or a removal is pending, because applyChanges needs
		// them.
		if (this.needsUpdate || this.syncState == 6
				|| this.markedForRemoval) {
			return false;
		}
		this.alarm = null;
		this.event = null;
		return true;
	}

	@Override
	public String getSyncId() throws Exception {
		// Alarms with the same method and minutes get the same id; method 1 at 15 minutes ends in
		// 1x15.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(this.method) + "x" + Integer.toString(this.minutesBefore);
	}
}
