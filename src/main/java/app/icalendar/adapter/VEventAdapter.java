/*
 * Connects one VEVENT inside a VCalendar to the sync framework's CalendarSource tree, in both
 * directions. loadFromEvent reads the event's iCalendar properties once into typed entries kept in
 * properties, with attendees also kept in attendees; getChildren, isException and getSyncId
 * trigger that load before answering. addChild and copyFrom wrap incoming entries the same way and
 * mark the adapter dirty. commit gathers the entries' own change flags and, when anything changed,
 * strips the managed properties from the VEvent and writes them back from the entries, adding
 * timestamps, ORGANIZER, SEQUENCE and RECURRENCE-ID. The dirty flag, the state value and the
 * loaded guard are shared by these steps, and a successful releaseResources ends any further use
 * of the event.
 */
package app.icalendar.adapter;

import android.text.TextUtils;
import android.text.format.Time;

import app.source.CalendarSource;
import app.source.info.AlarmEntry;
import app.source.info.BoolEntry;
import app.source.info.ExtendedSource;
import app.source.info.NumberedEntity;
import app.source.info.AttendeeEntry;
import app.source.info.TextualEntity;
import app.source.info.TimeEntity;
import app.source.info.TimeListEntity;
import app.tree.walk.NodeEditor;
import app.settings.CalDavSyncAdapter;
import util.log.Logger;
import encoding.StringUtils;
import mail.mime.CalendarComponent;
import mail.mime.ComponentFactory;
import mail.mime.Property;
import exceptions.CalendarParseException;
import compat.Duration;
import timezone.TimeWithZone;

import calendar.sync.NumberedEntry;
import calendar.sync.PropertyEntity;
import calendar.sync.TextEntry;
import calendar.sync.TimeEntry;
import calendar.sync.TimeListEntry;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

public class VEventAdapter extends VComponentAdapter implements ExtendedSource {

    // marker recurrence id for cancelled single events, it is never written back to the event
    private static final Time sentinelTime = new Time(Time.TIMEZONE_UTC);
    /**
     * Matches a mailto: prefix in any letter case and captures everything after it. loadFromEvent
     * uses find, so the prefix need not stand at the very start of the value.
     */
    private static final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

    static {
        // Parsed once when the class loads, into a UTC time. loadFromEvent assigns this very
        // object as a recurrence id, and commit compares against it by value.
        sentinelTime.parse("19720523T231447Z");
    }

    /**
     * Zone ID of DTSTART as last read by loadFromEvent. The same value is exposed as the TIMEZONE
     * text entry.
     */
    public String timezone;

    /**
     * Sync state reported by getSyncState. The code sets 6 in the local-source constructor and
     * after a dirty commit, and sets 1 in resetState when nothing is dirty. commit writes nothing
     * in state 4, and loadFromEvent never parses in state 6.
     */
    private int state = 5;
    private VCalendar calendar = null;
    private VEvent event = null;
    /**
     * Attendee wrappers, each also held in properties. remove drops an attendee only from this
     * list, and hasOtherAttendee scans only this list.
     */
    private final List<SyncAttendee> attendees = new ArrayList();

    /**
     * Identifier given at construction. getSyncId and getText append "@" and the recurrence-id
     * millis for exceptions, and commit treats a null value as a new event that gets CREATED.
     */
    private String syncId = null;
    /**
     * Version returned by getVersion and compared in isSameContent. On the first load it is filled
     * from the calendar's ETag when empty.
     */
    private String stamp = null;
    /**
     * Set by markDeleted. The next commit removes the event from the calendar and clears it.
     */
    private boolean pendingDelete = false;
    /**
     * Set by any change made through this adapter. commit ORs in the entries' own change flags,
     * rewrites the event when the result is true, and clears it at the end. While it is true,
     * resetState and releaseResources leave the state and the event alone.
     */
    private boolean dirty = false;
    /**
     * Organizer as read by loadFromEvent, with any mailto: prefix removed. commit compares the
     * ORGANIZER text entry with it to decide whether the organizer changed.
     */
    public String organizer = null;
    /**
     * A non-null value makes the adapter an exception instance. It comes from RECURRENCE-ID, from
     * a RECURRENCE_ID entry during commit, or from sentinelTime.
     */
    private Time recurrenceId = null;
    /**
     * Guard that makes loadFromEvent parse the event at most once.
     */
    private boolean loaded = false;
    /**
     * When true, commit converts DTSTART, DTEND and a DTEND derived from DURATION to UTC before
     * writing them.
     */
    private boolean useUtc = false;

    /**
     * Repairs an all-day time that is not UTC midnight and returns the same object, changed in
     * place. Times that are not all-day, and all-day times already at UTC midnight, pass through
     * untouched.
     */
    public static Time toAllDayEvent(Time time) {
        // The repair runs only for all-day times whose time of day is not midnight or whose zone
        // is not UTC.
        if (time.allDay && (time.hour != 0 || time.minute != 0 || time.second != 0 || !Time.TIMEZONE_UTC.equals(time.timezone))) {
            Logger.error("org.dmfs.icalendaradapter.VEventAdapter", StringUtils.join("  ", new String[] { "invalid allday event ", "hour:", Integer.toString(time.hour), "minute:", Integer.toString(time.minute), "seconds:", Integer.toString(time.second), "tz:", time.timezone }));
            if ((time.hour != 0 || time.minute != 0 || time.second != 0)) {
                // allDay is cleared before the zone switch and set again after it, so the flag is
                // true again before the rounding below.
                if (!Time.TIMEZONE_UTC.equals(time.timezone)) {
                    time.allDay = false;
                    Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "switching " + time.format2445() + " from " + time.timezone + " to UTC");
                    time.switchTimezone(Time.TIMEZONE_UTC);
                    Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "time is now " + time.format2445());
                    time.allDay = true;
                }
                if (time.hour != 0 || time.minute != 0 || time.second != 0) {
                    // Rounds to a whole day. A UTC time before noon keeps its date and one at noon
                    // or later moves to the next date. For example, 09:30 on the 5th becomes the
                    // 5th and 13:00 on the 5th becomes the 6th. 11:15 is special-cased to move to
                    // the next date.
                    int add = (time.hour + 12 < 24 && (time.hour != 11 || time.minute != 15)) ? 0 : 1;
                    time.hour = 0;
                    time.minute = 0;
                    time.second = 0;
                    time.set(time.monthDay + add, time.month, time.year);
                    // Carries a day pushed past the month end, such as the 32nd, into the next month.
                    time.normalize(false);
                }
            }
            // Also runs when only the zone was wrong. An all-day time at local midnight keeps its
            // date and is simply relabelled as UTC.
            time.timezone = Time.TIMEZONE_UTC;
            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday event " + time.format2445());
        }
        return time;

    }

    /**
     * Turns every timed entry of an EXDATE or RDATE list into a UTC all-day date, changing the
     * list's objects in place. Entries already marked all-day are skipped.
     */
    private void fixAllDayExceptions(List<Time> list, String tz) {
        for (Time exception : list) {
            if (!exception.allDay) {
                if (exception.hour != 0 || exception.minute != 0 || exception.second != 0) {
                    // A time of day is first viewed in the event's zone tz. If that gives local
                    // midnight, the local date is kept as it is.
                    exception.switchTimezone(tz);
                    // When the time still is not midnight in tz, the same noon rounding as in
                    // toAllDayEvent is applied to the UTC time.
                    if (exception.hour != 0 || exception.minute != 0 || exception.second != 0) {
                        exception.switchTimezone(Time.TIMEZONE_UTC);
                        int add = (exception.hour + 12 < 24 && (exception.hour != 11 || exception.minute != 15)) ? 0 : 1;
                        exception.hour = 0;
                        exception.minute = 0;
                        exception.second = 0;
                        exception.set(exception.monthDay + add, exception.month, exception.year);
                        exception.normalize(false);
                    }
                }
                // Midnight entries reach this point with their date unchanged and are only flagged
                // all-day and relabelled UTC.
                exception.allDay = true;
                exception.timezone = Time.TIMEZONE_UTC;
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday exception " + exception.format2445());
            }
        }

    }

    /**
     * True when some attendee that is live (not state 4 and not marked for removal) has an email
     * other than organizer. It is always false when organizer is null.
     */
    private boolean hasOtherAttendee(String organizer) {
        // Entries with sync state 4 or marked for removal are ignored, so removed attendees do not
        // count.
        for (SyncAttendee attendee : attendees) {
            if (attendee != null && attendee.getSyncState() != 4 && !attendee.markedForRemoval && organizer != null && !organizer.equals(attendee.getEmail())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps an event that has already been parsed. Nothing is read from it until loadFromEvent
     * runs, which getChildren, isException and getSyncId trigger.
     */
    public VEventAdapter(VCalendar calendar, VEvent event, String syncId, String stamp, int state) {
        this.syncId = syncId;
        this.stamp = stamp;
        this.calendar = calendar;
        this.event = event;
        this.state = state;
    }

    /**
     * Builds a new VEVENT from a local source. The source is checked here and again in copyFrom,
     * which throws IOException when it is not an ExtendedSource.
     */
    public VEventAdapter(CalendarSource syncClass, VCalendar calendar) throws Exception {
        if (!isCompatible(syncClass)) {
            throw new IOException("incompatible syncClass");
        }
        this.syncId = syncClass.getSyncId();
        this.calendar = calendar;
        if (this.event == null) {
            // Creates a fresh VEVENT through ComponentFactory and marks the adapter dirty, so the
            // next commit writes it.
            this.event = (VEvent) ComponentFactory.create("VEVENT", 29);
            this.dirty = true;
        }
        // The event joins the calendar before its content is copied, so a later commit fills in a
        // component the calendar already holds.
        this.calendar.addComponent(this.event);
        // State 6 keeps loadFromEvent from parsing the still empty event on top of the entries
        // copied next.
        this.state = 6;
        copyFrom(syncClass);
    }

    @Override
    public String getVersion() {
        return stamp;
    }

    @Override
    public String getVersionOf(String syncId) {
        return null;
    }

    @Override
    public void remove(CalendarSource syncClass) throws Exception {
        // Alarms and attendees stay in properties but are marked for removal, so commit still
        // applies their change. Attendees alone also leave the attendees list.
        if (properties.contains(syncClass)) {
            if (syncClass instanceof SyncAlarm) {
                ((SyncAlarm) syncClass).markForRemoval();
            } else if (syncClass instanceof SyncAttendee) {
                ((SyncAttendee) syncClass).markForRemoval();
                attendees.remove(syncClass);
            } else {
                properties.remove(syncClass);
            }
        }
        // The adapter is marked dirty for any non-null argument, even one that is not among its
        // properties.
        dirty |= syncClass != null;
    }

    @Override
    public void setAttribute(String key, String value) throws Exception {
    }

    @Override
    public void preload(List<CalendarSource> syncEntriesCache) throws Exception {
    }

    @Override
    public boolean hasCapability(int index) {
        // True only when index uses no bits besides 1 and 4. For example 4 and 5 give true, while
        // 2 gives false because 2 & 5 is 0.
        return (index & 5) == index;
    }

    @Override
    public void copyFrom(CalendarSource syncClass) throws Exception {
        // Copies by adding each child of the source. Besides being an ExtendedSource, the source
        // must also be a NodeEditor, or the cast below throws ClassCastException.
        if (!(syncClass instanceof ExtendedSource)) {
            throw new IOException("incompatible syncclass");
        }
        this.dirty = true;
        // The argument must also be a NodeEditor. Every child is wrapped and stored through
        // addChild.
        CalendarSource[] children = ((NodeEditor) syncClass).getChildren();
        // Children of a type addChild does not support come back as null and are dropped.
        for (CalendarSource child : children) {
            addChild(child);
        }
    }

    @Override
    public void setUid(String id) throws CalendarParseException {
        // Does nothing once releaseResources has cleared the event. setProperty replaces any
        // existing UID.
        if (this.event != null) {
            this.event.setProperty(VEvent.create("", "UID", id));
            this.uid = id;
        }
    }

    @Override
    public boolean hasFeature(int index) {
        // True only for index 0 and 1.
        return (index & 1) == index;
    }

    @Override
    public CalendarSource addChild(CalendarSource syncClass) throws Exception {
        // Chooses a wrapper by the first instanceof test that matches, so the order of these
        // branches decides the wrapper for a source that implements several entry interfaces.
        CalendarSource entry;
        List entries;
        if (syncClass instanceof AlarmEntry) {
            entry = new SyncAlarm(syncClass, this.event);
            entries = this.properties;
        } else if (syncClass instanceof AttendeeEntry) {
            // An attendee goes into properties here and into attendees below.
            entry = new SyncAttendee(syncClass, this.event);
            this.properties.add(entry);
            entries = this.attendees;
        } else if (syncClass instanceof BoolEntry) {
            entry = new PropertyEntity(syncClass);
            entries = this.properties;
        } else if (syncClass instanceof TimeEntity) {
            entry = new TimeEntry(syncClass);
            entries = this.properties;
        } else if (syncClass instanceof TextualEntity) {
            entry = new TextEntry(syncClass);
            entries = this.properties;
        } else if (syncClass instanceof TimeListEntity) {
            entry = new TimeListEntry(syncClass);
            entries = this.properties;
        } else if (!(syncClass instanceof NumberedEntity)) {
            // Unsupported entry types are neither stored nor counted as a change.
            return null;
        } else {
            entry = new NumberedEntry(syncClass);
            entries = this.properties;
        }
        // Alarms and plain values land only in properties. Attendees were already put there above
        // and land here in attendees as well.
        entries.add(entry);
        this.dirty = true;
        return entry;
    }

    @Override
    public CalendarSource[] getChildren() throws Exception {
        // Loads first, so on the very first call a parse failure from loadFromEvent reaches the
        // caller.
        loadFromEvent();
        return this.properties.toArray(new CalendarSource[this.properties.size()]);
    }

    @Override
    public String getOriginalSyncId() {
        return this.syncId;
    }

    @Override
    public boolean isSameContent(CalendarSource syncClass) throws Exception {
        // Needs state 1, a matching getSyncId and the same stamp as the source's version.
        return syncClass.getSyncState() == 1 && isSameEntity(syncClass) && TextUtils.equals(this.stamp, syncClass.getVersion());
    }

    @Override
    public boolean isSameEntity(CalendarSource syncClass) throws Exception {
        // getSyncId carries the "@millis" suffix for exceptions, so an exception never matches its
        // series master.
        return isCompatible(syncClass) && TextUtils.equals(getSyncId(), syncClass.getSyncId());
    }

    @Override
    public CalendarSource findChild(CalendarSource syncClass) throws Exception {
        // Linear scan that returns the first entry that isSameEntity accepts.
        for (CalendarSource current : this.properties) {
            if (current.isSameEntity(syncClass)) {
                return current;
            }
        }
        return null;
    }

    protected boolean isCompatible(CalendarSource syncClass) {
        return syncClass instanceof ExtendedSource;
    }

    @Override
    public boolean isException() throws Exception {
        // Loading is needed because recurrenceId is set only while parsing, or from sentinelTime.
        loadFromEvent();
        return this.recurrenceId != null;
    }

    @Override
    public int getSyncState() {
        return this.state;
    }

    @Override
    public String getText() {
        try {
            // Builds the same text as getSyncId, but any load error is printed and the plain
            // syncId is returned.
            if (isException()) {
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "VEvent " + this.syncId + "@" + this.recurrenceId.toMillis(false));
                return this.syncId + "@" + this.recurrenceId.toMillis(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.syncId;
    }

    /**
     * Writes the entries back to the VEvent. A pending delete only removes the component, and
     * state 4 writes nothing. Otherwise the managed properties are rebuilt when this adapter or
     * any entry reports a change.
     */
    @Override
    public boolean commit() throws Exception {
        boolean ret = false;
        // Deletion takes priority over every other change and clears dirty, so no property is
        // rewritten.
        if (this.pendingDelete) {
            if (!(this.calendar == null || this.event == null)) {
                this.calendar.removeComponent(this.event);
            }
            this.pendingDelete = false;
            this.dirty = false;
            ret = true;
        } else if (this.state == 4) {
            ret = true;
        } else {
            // First pass: folds each entry's change flag into dirty. Alarms and attendees count as
            // changed when updated or marked for removal, and value entries count when their
            // loaded or modified flag is set.
            for (CalendarSource current : this.properties) {
                boolean modified;
                // This test is not part of the else-if chain below, so alarms are checked first
                // and then pass through the chain without matching it.
                if (current instanceof SyncAlarm) {
                    modified = this.dirty;
                    SyncAlarm alarm = (SyncAlarm) current;
                    this.dirty = modified | (alarm.needsUpdate || alarm.markedForRemoval);
                }
                if (current instanceof SyncAttendee) {
                    modified = this.dirty;
                    SyncAttendee att = (SyncAttendee) current;
                    this.dirty = modified | (att.needsUpdate || att.markedForRemoval);
                } else if (current instanceof TextEntry) {
                    modified = this.dirty;
                    this.dirty = modified | ((TextEntry) current).loaded;
                } else if (current instanceof NumberedEntry) {
                    modified = this.dirty;
                    this.dirty = modified | ((NumberedEntry) current).loaded;
                } else if (current instanceof PropertyEntity) {
                    modified = this.dirty;
                    this.dirty = modified | ((PropertyEntity) current).modified;
                } else if (current instanceof TimeEntry) {
                    modified = this.dirty;
                    this.dirty = modified | ((TimeEntry) current).loaded;
                }
            }
            if (this.dirty) {
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "committing VEvent " + this.syncId);
                // Each property that the entries can produce is removed first, so an entry that is
                // now empty or gone leaves nothing behind. ORGANIZER, ATTENDEE, CLASS-independent
                // parameters and alarms are handled separately.
                this.event.removeProperties("SUMMARY");
                this.event.removeProperties("DESCRIPTION");
                this.event.removeProperties("CLASS");
                this.event.removeProperties("EXDATE");
                this.event.removeProperties("EXRULE");
                this.event.removeProperties("RDATE");
                this.event.removeProperties("RRULE");
                this.event.removeProperties("DTSTART");
                this.event.removeProperties("DURATION");
                this.event.removeProperties("DTEND");
                this.event.removeProperties("LOCATION");
                this.event.removeProperties("RECURRENCE-ID");
                this.event.removeProperties("STATUS");
                this.event.removeProperties("TRANSP");
                // Defaults: status 1 and transp 0 stand for an event with no STATUS or VISIBILITY
                // entry.
                String calcDuration = null;
                Time dtstart = null;
                Time dtend = null;
                int status = 1;
                boolean notify = false;
                int transp = 0;
                for (CalendarSource current : this.properties) {
                    if (current instanceof SyncAlarm) {
                        ((SyncAlarm) current).applyChanges();
                    } else if (current instanceof SyncAttendee) {
                        ((SyncAttendee) current).applyChanges();
                    } else if (current instanceof TextEntry) {
                        TextEntry textEntry = (TextEntry) current;
                        if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(textEntry.sourceId)) {
                            if (!TextUtils.isEmpty(textEntry.value)) {
                                // DESCRIPTION, SUMMARY, LOCATION and EXRULE are written only for
                                // non-empty values, so clearing the text removes the property.
                                this.event.addProperty(VEvent.create("", "DESCRIPTION", textEntry.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(textEntry.sourceId)) {
                            if (!TextUtils.isEmpty(textEntry.value)) {
                                this.event.addProperty(VEvent.create("", "SUMMARY", textEntry.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(textEntry.sourceId)) {
                            // The ORGANIZER entry is not written here. It only updates the field
                            // and sets notify when the value differs from the loaded organizer.
                            if (!TextUtils.isEmpty(textEntry.value) && (TextUtils.isEmpty(this.organizer) || !this.organizer.equals(textEntry.value))) {
                                this.organizer = textEntry.value;
                                notify = true;
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(textEntry.sourceId)) {
                            if (!TextUtils.isEmpty(textEntry.value)) {
                                this.event.addProperty(VEvent.create("", "LOCATION", textEntry.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(textEntry.sourceId)) {
                            if (!TextUtils.isEmpty(textEntry.value)) {
                                this.event.addProperty(VEvent.create("", "EXRULE", textEntry.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(textEntry.sourceId)) {
                            // DURATION is held until after the loop because it decides between
                            // DTEND and DURATION and needs DTSTART.
                            calcDuration = textEntry.value;
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(textEntry.sourceId)) {
                            // the timezone is not stored as a property of its own
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(textEntry.sourceId)) {
                            if (!TextUtils.isEmpty(textEntry.value)) {
                                // A multi-line value is upper-cased and split, and each line is
                                // written as its own RRULE. The join in loadFromEvent is the
                                // reverse step.
                                String[] rules = textEntry.value.toUpperCase(Locale.ENGLISH).split("\n");
                                for (int i = 0; i < rules.length; i++) {
                                    // Removes the marker UNTIL that loadFromEvent adds, so it
                                    // never reaches the stored event.
                                    if (rules[i].contains(";UNTIL=21130215T172315Z")) {
                                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + rules[i]);
                                        String rule = rules[i].replace(";UNTIL=21130215T172315Z", "");
                                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + rule);
                                        rules[i] = rule;
                                    }
                                    this.event.addProperty(VEvent.create("", "RRULE", rules[i]));
                                }
                            }
                        }
                        // The loaded flag is reset here so the next commit sees no change unless
                        // the entry is touched again.
                        textEntry.loaded = false;
                    } else if (current instanceof TimeEntry) {
                        TimeEntry timeEntry = (TimeEntry) current;
                        if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeEntry.sourceId)) {
                            // toAllDayEvent returns its argument, so the DTSTART written from
                            // timeEntry.time carries both the all-day repair and the UTC switch.
                            dtstart = toAllDayEvent(timeEntry.time);
                            if (this.useUtc) {
                                dtstart.switchTimezone(Time.TIMEZONE_UTC);
                            }
                            this.event.addProperty(VEvent.create("", "DTSTART", timeEntry.time));
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timeEntry.sourceId)) {
                            // DTEND is written only after the loop, and only when no DURATION
                            // entry exists.
                            dtend = toAllDayEvent(timeEntry.time);
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeEntry.sourceId)) {
                            // The recurrence id is kept in the field and written near the end of
                            // commit, after the UTC conversion and the sentinel check.
                            this.recurrenceId = toAllDayEvent(timeEntry.time);
                        }
                        timeEntry.loaded = false;
                    } else if (current instanceof TimeListEntry) {
                        TimeListEntry timeListEntry = (TimeListEntry) current;
                        if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(timeListEntry.sourceId)) {
                            // Each date becomes its own RDATE or EXDATE property with a
                            // one-element list. A null or empty list writes nothing.
                            if (!(timeListEntry.times == null || timeListEntry.times.size() <= 0)) {
                                for (Time time : timeListEntry.times) {
                                    List times = new ArrayList();
                                    times.add(time);
                                    this.event.addProperty(VEvent.create("", "RDATE", times));
                                }
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(timeListEntry.sourceId)) {
                            if (!(timeListEntry.times == null || timeListEntry.times.size() <= 0)) {
                                for (Time time : timeListEntry.times) {
                                    List times = new ArrayList();
                                    times.add(time);
                                    this.event.addProperty(VEvent.create("", "EXDATE", times));
                                }
                            }
                        }
                    } else if (current instanceof PropertyEntity) {
                        PropertyEntity boolEntry = (PropertyEntity) current;
                        if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(boolEntry.key)) {
                            // Only the all-day flag changes the adapter's state. IS_ORIG_ALLDAY is
                            // read and ignored.
                            this.allDay = boolEntry.value;
                        } else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(boolEntry.key)) {
                            // the original all-day flag is not written back
                        }
                        boolEntry.modified = false;
                    } else if (current instanceof NumberedEntry) {
                        NumberedEntry numberEntry = (NumberedEntry) current;
                        if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(numberEntry.sourceId)) {
                            String classProp = "";
                            // PRIVACY 1, 2 and 3 map to CONFIDENTIAL, PRIVATE and PUBLIC. Any
                            // other value leaves classProp empty, so no CLASS is written.
                            switch (numberEntry.value) {
                                case 1:
                                    classProp = "CONFIDENTIAL";
                                    break;
                                case 2:
                                    classProp = "PRIVATE";
                                    break;
                                case 3:
                                    classProp = "PUBLIC";
                                    break;
                            }
                            // CLASS was removed at the start of the rebuild, so the first PRIVACY
                            // entry with a known value wins.
                            if (!TextUtils.isEmpty(classProp) && this.event.getProperties("CLASS").size() == 0) {
                                this.event.addProperty(VEvent.create("", "CLASS", classProp));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(numberEntry.sourceId)) {
                            String statusProp = "";
                            // Status values 0 to 3 map to TENTATIVE, CONFIRMED, CANCELLED and
                            // CONFIRMED. Other values write no STATUS but still set status, which
                            // the TRANSP rule below reads.
                            status = numberEntry.value;
                            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "event status is " + status);
                            switch (numberEntry.value) {
                                case 0:
                                    statusProp = "TENTATIVE";
                                    break;
                                case 1:
                                    statusProp = "CONFIRMED";
                                    break;
                                case 2:
                                    statusProp = "CANCELLED";
                                    break;
                                case 3:
                                    statusProp = "CONFIRMED";
                                    break;
                            }
                            if (!TextUtils.isEmpty(statusProp)) {
                                this.event.addProperty(VEvent.create("", "STATUS", statusProp));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(numberEntry.sourceId)) {
                            transp = numberEntry.value;
                            // Only VISIBILITY 1 gives TRANSPARENT, and every other value gives
                            // OPAQUE.
                            String transpProp = transp == 1 ? "TRANSPARENT" : "OPAQUE";
                            this.event.addProperty(VEvent.create("", "TRANSP", transpProp));
                        }
                        numberEntry.loaded = false;
                    }
                }
                // A cancelled event is forced transparent. setProperty replaces any TRANSP written
                // above, so status 2 with VISIBILITY 0 ends up TRANSPARENT.
                if (status == 2 && transp != 1) {
                    this.event.setProperty(VEvent.create("", "TRANSP", "TRANSPARENT"));
                }
                VCalendarEntity calendarEntity;
                // DURATION takes precedence over an END entry. When both are present, only the
                // duration is used.
                if (calcDuration != null) {
                    Duration duration = new Duration();
                    try {
                        duration.parse(calcDuration);
                        // Round-trips the duration through milliseconds so the text written below
                        // is built from its total length.
                        duration.setFromMillis(duration.toMillis());
                        // With enforceDtend the duration becomes a DTEND. This needs a START
                        // entry, because dtstart is dereferenced. For example, a 10:00 start with
                        // PT1H30M gives a DTEND of 11:30 in the start's zone.
                        if (CalDavSyncAdapter.enforceDtend) {
                            Time durationEnd = new TimeWithZone(dtstart.timezone);
                            durationEnd.set(duration.addTo(dtstart.toMillis(false)));
                            // An all-day end is moved to UTC and set to midnight, so it stays a
                            // whole date like DTSTART.
                            if (dtstart.allDay) {
                                durationEnd.switchTimezone(Time.TIMEZONE_UTC);
                                durationEnd.allDay = true;
                                durationEnd.hour = 0;
                                durationEnd.second = 0;
                                durationEnd.minute = 0;
                            } else if (this.useUtc) {
                                durationEnd.switchTimezone(Time.TIMEZONE_UTC);
                            }
                            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "created DTEND " + durationEnd.format2445());
                            this.event.addProperty(VEvent.create("", "DTEND", durationEnd));
                        } else {
                            String dstr = duration.toString();
                            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "recreated duration " + dstr);
                            this.event.addProperty(VEvent.create("", "DURATION", dstr));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (dtend != null) {
                    if (this.useUtc) {
                        dtend.switchTimezone(Time.TIMEZONE_UTC);
                    }
                    this.event.addProperty(VEvent.create("", "DTEND", dtend));
                }
                // LAST-MODIFIED and DTSTAMP both get the same current UTC time on every rewrite.
                Time now = new TimeWithZone(Time.TIMEZONE_UTC);
                now.setToNow();
                this.event.setProperty(VEvent.create("", "LAST-MODIFIED", now));
                this.event.setProperty(VEvent.create("", "DTSTAMP", now));
                // hasOtherAttendee returns false for a null organizer, so this.organizer
                // is non-null inside this branch. A value containing "@" gets a mailto: prefix.
                if (CalDavSyncAdapter.syncAttendees && ((notify || this.event.getProperties("ORGANIZER").size() == 0) && hasOtherAttendee(this.organizer))) {
                    Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "saving organizer: mailto:" + (this.organizer.contains("@") ? "mailto:" + this.organizer : this.organizer));
                    calendarEntity = VEvent.create("", "ORGANIZER", this.organizer.contains("@") ? "mailto:" + this.organizer : this.organizer);
                    this.event.setProperty(calendarEntity);
                    // The EMAIL parameter is added only with enforceDtend and only for a value
                    // containing "@".
                    if (CalDavSyncAdapter.enforceDtend && this.organizer.contains("@")) {
                        calendarEntity.setParameter("EMAIL", this.organizer);
                    }
                } else if (CalDavSyncAdapter.syncAttendees && this.event.getProperties("ATTENDEE").size() == 1 && !hasOtherAttendee(this.organizer)) {
                    this.event.removeProperties("ATTENDEE");
                }
                // An adapter without syncId is treated as new and gets CREATED instead of a
                // SEQUENCE bump.
                if (this.syncId == null) {
                    this.event.setProperty(VEvent.create("", "CREATED", now));
                    ret = true;
                } else {
                    // A SEQUENCE of 3 is written back as 4. A missing or unparsable value counts
                    // as 0, so the result is 1. With enforceDtend the value is left as it is.
                    int seq = 0;
                    Property attr = this.event.getProperty("SEQUENCE");
                    if (attr != null) {
                        try {
                            seq = Integer.parseInt(((TextEntity) attr).getValue());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (!CalDavSyncAdapter.enforceDtend) {
                        this.event.setProperty(VEvent.create("", "SEQUENCE", Integer.toString(seq + 1)));
                    }
                    ret = true;
                }
                // isException may trigger loadFromEvent here when the event has not been loaded
                // yet.
                if (isException() && this.recurrenceId != null) {
                    // RECURRENCE-ID is always written in UTC, and the conversion changes the
                    // field's own object.
                    if (!this.recurrenceId.timezone.equals(Time.TIMEZONE_UTC)) {
                        this.recurrenceId.switchTimezone(Time.TIMEZONE_UTC);
                    }
                    this.event.setProperty(VEvent.create("", "RECURRENCE-ID", this.recurrenceId));
                    // The marker recurrence id is written and then removed at once, so it never
                    // appears in the stored event.
                    if (Time.compare(this.recurrenceId, sentinelTime) == 0) {
                        this.event.removeProperties("RECURRENCE-ID");
                    }
                }
                // State 6 also stops later loadFromEvent calls from parsing the rewritten event
                // again.
                this.state = 6;
            } else {
                ret = true;
            }
        }
        // The result is true whenever dirty was still set here. Otherwise it is true only in state
        // 6. A pending delete clears dirty first, so it returns true only in state 6.
        boolean result = ret;
        ret = this.dirty;
        this.dirty = false;
        return !ret ? this.state == 6 : result;
    }

    @Override
    public boolean releaseResources() {
        // True only with no pending delete, nothing dirty, state other than 6, and every entry
        // released. It then drops the event and calendar, so nothing more can be loaded or
        // committed.
        boolean all = (this.pendingDelete || this.dirty || this.state == 6) ? false : true;
        // &= does not short-circuit, so every entry gets releaseResources even after one has
        // refused.
        for (CalendarSource current : this.properties) {
            all &= current.releaseResources();
        }
        if (all) {
            this.event = null;
            this.calendar = null;
        }
        return all;
    }

    @Override
    public String getSyncId() throws Exception {
        // The suffix is the recurrence id's millis. For example, syncId "abc" with millis 1000
        // gives "abc@1000".
        if (isException()) {
            return this.syncId + "@" + this.recurrenceId.toMillis(false);
        }
        return this.syncId;
    }

    @Override
    public String getTimezone() {
        // The last TIMEZONE entry wins, but an IS_ALLDAY entry set to true returns null as soon as
        // it is met.
        String tz = null;
        for (CalendarSource current : this.properties) {
            if (current instanceof TextEntry) {
                TextEntry textEntry = (TextEntry) current;
                if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(textEntry.sourceId)) {
                    tz = textEntry.value;
                }
            } else if ((current instanceof PropertyEntity)) {
                PropertyEntity propertyEntity = (PropertyEntity) current;
                if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(propertyEntity.key) && propertyEntity.value) {
                    return null;
                }
            }
        }
        return tz;
    }

    @Override
    public void resetState() {
        // A dirty adapter keeps its state until commit has cleared dirty.
        if (!this.dirty) {
            this.state = 1;
        }
    }

    public void loadFromEvent() throws Exception {
        // Loads at most once. It never runs for state 6, which is set after a local sync or
        // commit, and never after releaseResources has released the event.
        if (this.event != null && this.state != 6 && !this.loaded) {
            if (TextUtils.isEmpty(this.stamp)) {
                // The calendar's ETag becomes the version only when no stamp was given at
                // construction.
                this.stamp = this.calendar.getEtag();
            }
            // loaded is set before parsing. An exception thrown below, such as for a missing
            // DTSTART or a strict RRULE error, leaves it true, and later calls will not parse
            // again.
            this.loaded = true;
            // Only the attendee list is cleared. Entries already in properties stay.
            this.attendees.clear();
            Time dtstart = null;
            String rule = null;
            Time dtend = null;
            List exdates = null;
            List rdates = null;
            List rules = null;
            boolean gotDtstart = false;
            int status = 1;
            int privacy = 0;
            for (Property property : this.event.getProperties()) {
                if ("DTSTART".equalsIgnoreCase(property.getName())) {
                    gotDtstart = true;
                    // DTSTART also sets the all-day flag and the zone, which the EXDATE and RDATE
                    // repairs below use.
                    dtstart = ((DateTimeEntity) property).getValue();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtstart);
                    this.allDay = dtstart.allDay;
                    addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", this.allDay);
                    this.timezone = dtstart.timezone;
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", this.timezone);
                } else if ("DTEND".equalsIgnoreCase(property.getName())) {
                    dtend = ((DateTimeEntity) property).getValue();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", dtend);
                } else if ("DURATION".equalsIgnoreCase(property.getName())) {
                    // DURATION is passed on as raw text, and commit parses it.
                    rule = new String(((TextEntity) property).getValue());
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", rule);
                } else if ("DESCRIPTION".equalsIgnoreCase(property.getName())) {
                    rule = new String(((TextEntity) property).getValue());
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", rule);
                } else if ("UID".equalsIgnoreCase(property.getName())) {
                    this.uid = new String(((TextEntity) property).getValue());
                } else if ("EXDATE".equalsIgnoreCase(property.getName())) {
                    // EXDATE lists from several properties are merged into one list.
                    if (exdates == null) {
                        exdates = new ArrayList();
                    }
                    exdates.addAll(((DateTimeListEntity) property).getValue());
                } else if ("RECURRENCE-ID".equalsIgnoreCase(property.getName())) {
                    this.recurrenceId = ((DateTimeEntity) property).getValue();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", this.recurrenceId);
                    addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", this.recurrenceId.allDay);
                } else if ("SUMMARY".equalsIgnoreCase(property.getName())) {
                    rule = new String(((TextEntity) property).getValue());
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", rule);
                } else if ("RRULE".equalsIgnoreCase(property.getName())) {
                    // Spaces are stripped and a leading "RRULE:" is cut off before parsing.
                    rule = new String(((UnescapedTextEntity) property).getValue().replaceAll(" ", ""));
                    if (rule.startsWith("RRULE:")) {
                        rule = rule.substring(6);
                    }
                    try {
                        // Strict RFC 5545 parsing when broken events are reported, lax RFC 2445
                        // parsing otherwise. A parsed rule is stored in the normalized text of
                        // RecurrenceRule.toString.
                        RecurrenceRule r = new RecurrenceRule(rule, CalDavSyncAdapter.reportBrokenEvents ? RecurrenceRule.RfcMode.RFC5545_STRICT : RecurrenceRule.RfcMode.RFC2445_LAX);
                        if (rules == null) {
                            rules = new ArrayList();
                        }
                        rules.add(r.toString());
                    } catch (InvalidRecurrenceRuleException e) {
                        // In strict mode a bad rule aborts the load. Otherwise only that rule is
                        // logged and dropped.
                        if (CalDavSyncAdapter.reportBrokenEvents) {
                            throw new RecurrenceParseException("invalid RRULE '" + rule + "' in '" + this.syncId + "'", e);
                        }
                        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid RRULE '" + rule + "' in '" + this.syncId + "'");
                    }
                } else if ("RDATE".equalsIgnoreCase(property.getName())) {
                    if (rdates == null) {
                        rdates = new ArrayList();
                    }
                    rdates.addAll(((DateTimeListEntity) property).getValue());
                } else if ("EXRULE".equalsIgnoreCase(property.getName())) {
                    rule = new String(((UnescapedTextEntity) property).getValue());
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", rule);
                } else if ("LOCATION".equalsIgnoreCase(property.getName())) {
                    rule = new String(((TextEntity) property).getValue());
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", rule);
                } else if ("ORGANIZER".equalsIgnoreCase(property.getName())) {
                    TextEntity textEntity = (TextEntity) property;
                    this.organizer = new String(textEntity.getValue());
                    // A non-empty EMAIL parameter is preferred over the property value. The
                    // mailto: prefix is then removed from whichever value was chosen.
                    String email = textEntity.getParameter("EMAIL");
                    if (!TextUtils.isEmpty(email)) {
                        this.organizer = email;
                    }
                    Matcher m = MAILTO_PATTERN.matcher(this.organizer);
                    if (m.find()) {
                        this.organizer = m.group(1);
                    }
                    Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "loaded organizer: " + this.organizer);
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", this.organizer);
                } else if ("TRANSP".equalsIgnoreCase(property.getName())) {
                    // TRANSPARENT in any case gives 1, and every other value gives 0.
                    addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", "TRANSPARENT".equalsIgnoreCase(((TextEntity) property).getValue()) ? 1 : 0);
                } else if ("CLASS".equalsIgnoreCase(property.getName())) {
                    TextEntity textEntity = (TextEntity) property;
                    // Unknown CLASS values keep the last known value, which starts at 0.
                    if ("PRIVATE".equalsIgnoreCase(textEntity.getValue())) {
                        privacy = 2;
                    } else if ("PUBLIC".equalsIgnoreCase(textEntity.getValue())) {
                        privacy = 3;
                    } else if ("CONFIDENTIAL".equalsIgnoreCase(textEntity.getValue())) {
                        privacy = 1;
                    }
                    addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
                } else if ("STATUS".equalsIgnoreCase(property.getName())) {
                    TextEntity textEntity = (TextEntity) property;
                    // Unknown STATUS values keep the last known value, which starts at 1.
                    if ("TENTATIVE".equalsIgnoreCase(textEntity.getValue())) {
                        status = 0;
                    } else if ("CONFIRMED".equalsIgnoreCase(textEntity.getValue())) {
                        status = 1;
                    } else if ("CANCELLED".equalsIgnoreCase(textEntity.getValue())) {
                        status = 2;
                    }
                    addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
                } else if ("ATTENDEE".equalsIgnoreCase(property.getName())) {
                    // Attendees are only read when syncAttendees is on. They go into both
                    // properties and attendees.
                    if (CalDavSyncAdapter.syncAttendees) {
                        // Attendee wrappers get the adapter's current state.
                        SyncAttendee component = new SyncAttendee(this.event, property, this.state);
                        this.properties.add(component);
                        this.attendees.add(component);
                    }
                }
            }
            // An event without DTSTART is rejected, so every later use of dtstart is non-null.
            if (!gotDtstart) {
                throw new Exception("invalid event or exception found in " + this.syncId);
            }
            // EXDATE is exposed even for exception instances. For all-day events its timed entries
            // are turned into dates in DTSTART's zone first.
            if (exdates != null) {
                if (this.allDay) {
                    fixAllDayExceptions(exdates, dtstart.timezone);
                }
                addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
            }
            // workaround android issue #46546
            if (rdates != null && rules != null) {
                Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "Workaround for Android issue #46546 triggered");
                // Changed rules are stored upper-cased. Rules that already have COUNT or UNTIL
                // keep the text from RecurrenceRule.
                for (int i = 0; i < rules.size(); i++) {
                    String r = ((String) rules.get(i)).toUpperCase(Locale.ENGLISH);
                    if (!(r.contains(";COUNT=") || r.contains(";UNTIL="))) {
                        // Only rules with neither COUNT nor UNTIL get the marker UNTIL, and only
                        // when RDATEs and RRULEs occur together. commit removes exactly this
                        // string again, so the two literals must stay identical.
                        rules.set(i, r + ";UNTIL=21130215T172315Z");
                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "changed RRULE " + r + " to " + r + ";UNTIL=21130215T172315Z");
                    }
                }
            }
            // RDATE and RRULE are exposed only for series masters. Rules are joined with newlines,
            // which commit splits again.
            if (this.recurrenceId == null) {
                if (rdates != null) {
                    if (this.allDay) {
                        fixAllDayExceptions(rdates, dtstart.timezone);
                    }
                    addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
                }
                if (rules != null) {
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", StringUtils.join("\n", rules));
                }
            }
            // a cancelled single event gets the marker recurrence id
            if (this.recurrenceId == null && rules == null && rdates == null && status == 2) {
                // A cancelled event with no recurrence of its own and no RECURRENCE-ID gets
                // sentinelTime. isException then reports it as an exception, and getSyncId appends
                // the marker's millis.
                addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", this.recurrenceId = sentinelTime);
                addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", this.recurrenceId.allDay);
            }
            // Each VALARM gets the event's start and end millis. Without DTEND the end equals the
            // start, and an alarm whose wrapper throws RuntimeException is skipped.
            Set<CalendarComponent> alarms = this.event.getComponents(VAlarm.class);
            if (alarms != null) {
                for (CalendarComponent next : alarms) {
                    try {
                        SyncAlarm alarm = new SyncAlarm(this.event, (VAlarm) next, this.state, dtstart.toMillis(false), dtend != null ? dtend.toMillis(false) : dtstart.toMillis(false));
                        this.properties.add(alarm);
                    } catch (RuntimeException e2) {
                        Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e2.getMessage());
                    }
                }
            }
        }
    }

    public void markDeleted() {
        // The event is only taken out of the calendar by the next commit.
        this.pendingDelete = true;
        this.dirty = true;
    }

    public void normalizeRecurrenceId() {
        // Turns an exception's recurrence id into a UTC date and always adds IS_ORIG_ALLDAY as
        // true. The time of day is dropped in every branch that rebuilds the date.
        if (this.recurrenceId != null) {
            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "original recurrenceid: " + new Date(this.recurrenceId.toMillis(false)).toGMTString() + "  " + this.recurrenceId.timezone);
            addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);
            int add;
            // All-day, zone-less and UTC ids are rounded here. Ids in other zones keep their local
            // date in the branch below.
            if (this.recurrenceId.allDay || this.recurrenceId.timezone == null || this.recurrenceId.timezone.equals(Time.TIMEZONE_UTC)) {
                if (this.recurrenceId.allDay) {
                    this.recurrenceId.allDay = true;
                } else if (this.recurrenceId.hour == 0 && this.recurrenceId.minute == 0 && this.recurrenceId.second == 0) {
                    this.recurrenceId.allDay = true;
                } else {
                    int month = this.recurrenceId.month;
                    int monthDay = this.recurrenceId.monthDay;
                    int year = this.recurrenceId.year;
                    // Hours after 12 move to the next day, so 14:00 on the 31st becomes day 32,
                    // which normalize turns into the 1st of the next month. 12:30 keeps its date.
                    add = (this.recurrenceId.hour > 12 ? 1 : 0) + this.recurrenceId.monthDay;
                    this.recurrenceId.clear(Time.TIMEZONE_UTC);
                    this.recurrenceId.set(add, month, year);
                    this.recurrenceId.normalize(false);
                    Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(this.recurrenceId.toMillis(false)).toGMTString());
                }
            } else {
                // For an id in a local zone, the local calendar date is kept and rebuilt in UTC,
                // whatever the time of day.
                int month = this.recurrenceId.month;
                int day = this.recurrenceId.monthDay;
                int year = this.recurrenceId.year;
                this.recurrenceId.clear(Time.TIMEZONE_UTC);
                this.recurrenceId.set(day, month, year);
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(this.recurrenceId.toMillis(false)).toGMTString());
            }
        }
    }
}
