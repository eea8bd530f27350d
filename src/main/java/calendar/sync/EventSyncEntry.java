package calendar.sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.icalendar.DateTimeListEntity;

import calendar.CalendarContractCompat;
import compat.Duration;
import timezone.TimeWithZone;
import timezone.TimezoneMapper;
import app.settings.CalDavSyncAdapter;
import app.source.CalendarSource;
import app.source.info.AlarmEntry;
import app.source.info.ExtendedSource;
import app.source.info.NumberedEntity;
import app.source.info.BoolEntry;
import app.source.info.AttendeeEntry;
import app.source.info.TextualEntity;
import app.source.info.TimeEntity;
import app.source.info.TimeListEntity;
import app.tree.walk.NodeEditor;
import util.log.Logger;

/**
 * Calendar event entry that is loaded from and written to the calendar provider.
 */
public class EventSyncEntry implements ExtendedSource, NodeEditor, EventSyncListener, EventLoadListener, EventChangeListener
{
    /**
     * All child values of this event. Each add appends, so a key can occur more than once; in
     * commit each match overwrites the local value, so the last entry with a given key wins.
     */
    private final ArrayList<CalendarSource> entries = new ArrayList<CalendarSource>();
    private EventStore provider = null;

    /*
     * The state of this event. 1: unchanged 2: new 3: needs update 4: deleted 6: created from a source
     */
    private int syncState;

    /**
     * -1 means the event has no provider row yet; commit then inserts instead of updating and
     * links child rows by back reference.
     */
    private long localId = -1;

    private boolean changed = false;

    /**
     * The exception dates of a recurring event
     */
    private List<Time> exDates;

    /**
     * The sync id of the parent event. This id will be used to build the data part of the entry id.
     */
    private String originalSyncId;

    /**
     * If set the event gets deleted on the next commit
     */
    private boolean pendingDelete = false;

    /**
     * The date of the occurrence if this event is actually an exception.
     */
    private Time originalTime;

    private boolean loaded = false;

    /**
     * The sync id of this event.
     */
    private String syncId;

    /**
     * The uid of this event.
     */
    private String uid = null;

    /**
     * Set once an alarm row was loaded from a cursor
     */
    private boolean hasAlarms = false;

    /**
     * A flag indicating if an attendee name differs from the organizer
     */
    private boolean organizerChanged = false;

    /**
     * Already loaded organizer
     */
    private String organizer = null;
    
    /*
     * The event status (TENTATIVE, CONFIRMED or CANCELED)
     */
    private int status;
    
    /*
     * Set when a new tentative event is stored as confirmed
     */
    private boolean forceConfirmed=false;
    
    /**
     * Reads event data from the database
     * 
     * @param provider
     *            the batch provider to operate on
     */
    public EventSyncEntry(Cursor eventCursor, EventStore provider)
    {
        // The provider must be set first because onCursorLoaded queries it for child rows.
        this.provider = provider;
        // match data to current state of this entry
        onCursorLoaded(eventCursor);
    }

    /**
     * Creates an event from the given source
     * 
     * @param eventSource
     * @param provider
     *            the batch provider to operate on
     * @throws Exception
     */
    public EventSyncEntry(CalendarSource eventSource, EventStore provider) throws Exception
    {
        if (!isSyncClassCompatible(eventSource))
        {
            throw new IOException("incompatible syncClass");
        }

        // State 6 marks an event built from a source rather than loaded from the provider.
        this.syncState = 6;

        syncId = eventSource.getSyncId();
        uid = eventSource.getVersion();
        this.provider = provider;

        // copyFrom sets uid and syncId again from the same source and wraps its children.
        copyFrom(eventSource);
    }

    @Override
    public String getVersion()
    {
        return uid;
    }

    @Override
    public void preload(List<CalendarSource> sources) throws Exception
    {
    }

    @Override
    public void copyFrom(CalendarSource currentSource) throws Exception
    {
        if (!(currentSource instanceof ExtendedSource))
        {
            /*
             * we can't synchronize metadata with other types of data sources
             */
            throw new IOException("incompatible syncclass");
        }

        ExtendedSource eventSource = (ExtendedSource) currentSource;

        uid = eventSource.getVersion();

        syncId = eventSource.getSyncId();

        // Both flags are set so the first commit call writes the event even if no child
        // reports a change.
        loaded = true;

        // We start with an event that is 'changed'
        changed = true;

        // exceptions refer to the sync id of their original event
        if (eventSource.isException())
        {
            // For exceptions getOriginalSyncId returns the parent's sync id; a non-empty value
            // makes this entry an exception.
            originalSyncId = eventSource.getOriginalSyncId();
        }

        for (CalendarSource source : ((NodeEditor) currentSource).getChildren())
        {
            // addChild is used here to wrap and append each child; children of unsupported types
            // return null and are dropped.
            addChild(source);
        }
    }

    @Override
    public CalendarSource addChild(CalendarSource source) throws Exception
    {
        // wrap the source in a matching child entry and add it
        CalendarSource subSource = null;
        // The order of these checks matters: a source matching several types is wrapped by the
        // first type that matches.
        if (source instanceof AlarmEntry)
            subSource = new AlarmEntity(source);
        else if (source instanceof AttendeeEntry)
            subSource = new AttendeeEntity(source);
        else if (source instanceof BoolEntry)
            subSource = new PropertyEntity(source);
        else if (source instanceof TimeEntity)
            subSource = new TimeEntry(source);
        else if (source instanceof TimeListEntity)
            subSource = new TimeListEntry(source);
        else if (source instanceof TextualEntity)
            subSource = new TextEntry(source);
        else if (source instanceof NumberedEntity)
            subSource = new NumberedEntry(source);
        else
            // unsupported child type
            return null;

        entries.add(subSource);

        return subSource;
    }

    @Override
    public CalendarSource[] getChildren() throws Exception
    {
        return entries.toArray(new CalendarSource[entries.size()]);
    }

    @Override
    public CalendarSource findChild(CalendarSource source) throws Exception
    {
        for (CalendarSource entry : entries)
        {
            if (entry.isSameEntity(source))
            {
                return entry;
            }
        }

        return null;
    }

    @Override
    public boolean isSameContent(CalendarSource source) throws Exception
    {
        // Only unchanged entries (state 1) match.
        return syncState == 1 && isSameEntity(source) && TextUtils.equals(uid, source.getVersion());
    }

    @Override
    public boolean isSameEntity(CalendarSource source) throws Exception
    {
        return isSyncClassCompatible(source) && TextUtils.equals(getSyncId(), source.getSyncId());
    }

    @Override
    public String getVersionOf(String syncId)
    {
        return uid;
    }

    @Override
    public boolean releaseResources()
    {
        return false;
    }

    @Override
    public String getSyncId() throws Exception
    {
        return getText();
    }

    /**
     * Indicates whether we are an exception or not.
     * 
     * @return true if we are an exception, false otherwise.
     */
    @Override
    public boolean isException()
    {
        return !TextUtils.isEmpty(originalSyncId);
    }

    protected boolean isSyncClassCompatible(CalendarSource eventSource)
    {
        return eventSource instanceof ExtendedSource;
    }

    @Override
    public int getSyncState()
    {
        return syncState;
    }

    @Override
    public boolean hasCapability(int idx)
    {
        // True only when idx uses no bits other than 1 and 4: 0, 1, 4 and 5 pass, while 2 and 3 do
        // not.
        return (idx & 5) == idx;
    }

    @Override
    public String getText()
    {
        // Exceptions are keyed by the parent sync id plus the instance time in millis, e.g. "S"
        // with 86400000 gives "S@86400000". An exception stored without its instance time has no
        // key.
        return isException() ? (originalTime == null ? null : originalSyncId + "@" + originalTime.toMillis(false)) : syncId;
    }

    @Override
    public String getOriginalSyncId()
    {
        return originalSyncId;
    }

    @Override
    public boolean hasFeature(int flag)
    {
        // True only for 0 and 2.
        return (flag & 2) == flag;
    }

    /**
     * Commits pending changes of the event. Returns true if anything was written.
     */
    @Override
    public boolean commit() throws Exception
    {
        // A pending delete skips all value handling; the local id is reset, so a later commit
        // would insert the event again.
        if (pendingDelete)
        {
            // deletes mark their own children as deleted
            // we can skip that ...
            EventWriter writer = provider.getWriter(localId);
            writer.delete();
            writer.commit();

            changed = false;
            pendingDelete = false;
            localId = -1L;
            return true;
        }

        boolean alarmIsValid = false;
        String description = null, title = null, tz = null, location = null, exrules = null, exdate = null;
        String rrules = null, rdate = null, organizer = null;
        String tempduration = null;
        Time start = null, end = null, time;
        boolean allDay = false;
        boolean originalAllDay = false;
        int privacy = 0;
        int status = CalendarContract.Events.STATUS_CONFIRMED;
        int visibility = 0;

        for (CalendarSource entry : entries)
        {
            // Alarms
            if (entry instanceof AlarmEntity)
            {
                // The event counts as having alarms only if some alarm entry is neither removed
                // nor in state 4.
                if (!((AlarmEntity) entry).removed && ((AlarmEntity) entry).syncState != 4)
                {
                    alarmIsValid = true;
                }

                changed |= ((AlarmEntity) entry).copied || ((AlarmEntity) entry).removed;
            }
            // Handle text entries
            else if (entry instanceof TextEntry)
            {
                // Change flags are cleared as they are read, so a later call reports only new
                // changes.
                changed |= ((TextEntry) entry).loaded;
                ((TextEntry) entry).loaded = false;

                if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(((TextEntry) entry).sourceId))
                {
                    description = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(((TextEntry) entry).sourceId))
                {
                    title = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(((TextEntry) entry).sourceId))
                {
                    location = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(((TextEntry) entry).sourceId))
                {
                    exrules = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(((TextEntry) entry).sourceId))
                {
                    tempduration = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(((TextEntry) entry).sourceId))
                {
                    tz = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(((TextEntry) entry).sourceId))
                {
                    rrules = ((TextEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(((TextEntry) entry).sourceId))
                {
                    organizer = ((TextEntry) entry).value;
                }
            }
            // exdates and rdates
            else if (entry instanceof TimeListEntry)
            {
                changed |= ((TimeListEntry) entry).loaded;
                ((TimeListEntry) entry).loaded = false;
                if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(((TimeListEntry) entry).sourceId))
                {
                    try
                    {
                        exdate = DateTimeListEntity.formatDates(((TimeListEntry) entry).times, "UTC");
                    }
                    catch (Exception e)
                    {
                        // The failure is rethrown with this event's sync id so the log names the
                        // event.
                        throw (Exception) new Exception("could not serialize date-times in " + this.syncId).initCause(e);
                    }
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(((TimeListEntry) entry).sourceId))
                {
                    try
                    {
                        rdate = DateTimeListEntity.formatDates(((TimeListEntry) entry).times, "UTC");
                    }
                    catch (Exception e)
                    {
                        throw (Exception) new Exception("could not serialize date-times in " + this.syncId).initCause(e);
                    }
                }
            }
            // Start, end
            else if (entry instanceof TimeEntry)
            {
                changed |= ((TimeEntry) entry).loaded;
                ((TimeEntry) entry).loaded = false;
                time = ((TimeEntry) entry).time;
                if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(((TimeEntry) entry).sourceId))
                {
                    start = time;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(((TimeEntry) entry).sourceId))
                {
                    end = time;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(((TimeEntry) entry).sourceId))
                {
                    originalTime = time;
                }
            }
            // All day
            else if (entry instanceof PropertyEntity)
            {
                changed |= ((PropertyEntity) entry).modified;
                ((PropertyEntity) entry).modified = false;
                if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(((PropertyEntity) entry).key))
                {
                    allDay = ((PropertyEntity) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(((PropertyEntity) entry).key))
                {
                    originalAllDay = ((PropertyEntity) entry).value;
                }
            }
            else if (entry instanceof NumberedEntry)
            {
                changed |= ((NumberedEntry) entry).loaded;
                ((NumberedEntry) entry).loaded = false;
                if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(((NumberedEntry) entry).sourceId))
                {
                    privacy = ((NumberedEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(((NumberedEntry) entry).sourceId))
                {
                    status = ((NumberedEntry) entry).value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(((NumberedEntry) entry).sourceId))
                {
                    visibility = ((NumberedEntry) entry).value;
                }
            }
        }

        if (pendingDelete)
        {

            // deletes mark their own children as deleted
            // we can skip that ...
            EventWriter writer = provider.getWriter(localId);
            writer.delete();
            writer.commit();

            changed = false;
            pendingDelete = false;

            return true;
        }

        // changed combines the entry flags gathered above with any change set earlier by copyFrom or
        // addExDate.
        if (changed)
        {
            EventWriter writer;
            ContentProviderOperation.Builder builder;

            if (localId != -1L)
            {
                // update an existing event
                writer = provider.getWriter(localId);
                builder = writer.update(isException() ? originalSyncId : syncId, uid, isException());
            }
            else
            {
                // A new row has no local id yet, so the writer is looked up by sync id.
                writer = provider.getWriterBySyncId(syncId);
                builder = writer.insert(isException() ? originalSyncId : syncId, uid, isException());
            }

            // Every written event needs a start time.
            if (start == null)
            {
                Logger.error("org.dmfs.calendar.Event", "no (valid) start value in " + syncId);
                throw new IOException("no (valid) start value in " + syncId);
            }

            builder.withValue("dtstart", start.toMillis(false));
            // Recurring events (rrule or rdate set) get a duration and no dtend; single events get
            // dtend instead, as the calendar provider expects.
            if (!TextUtils.isEmpty(rrules) || !TextUtils.isEmpty(rdate))
            {
                // Without a stored duration, one is derived from end minus start.
                if (tempduration == null && end != null)
                {
                    Duration dur = new Duration();
                    dur.setFromMillis(end.toMillis(false) - start.toMillis(false));
                    // Example: for an all-day event, weeks=1 and days=2 become days=9 and weeks=0.
                    if (dur.weeks != 0 && allDay)
                    {
                        /*
                         * if we have full days and week durations, we convert those to days, since there is no difference in a week containing
                         * full days
                         */
                        dur.days += 7 * dur.weeks;
                        dur.weeks = 0;
                    }

                    /*
                     * now normalize that all-day events are multiples of 24 hours
                     */
                    if (allDay && (dur.hours != 0 || dur.minutes != 0 || dur.seconds != 0))
                    {
                        // All-day durations are rounded to whole days: 1 day 13 hours becomes 2
                        // days, 1 day 5 hours becomes 1 day, and 0 days 3 hours becomes 1 day, so
                        // the event keeps at least one day.
                        if (dur.hours >= 12 || dur.days == 0)
                        {
                            dur.days += 1;
                        }
                        dur.hours = 0;
                        dur.minutes = 0;
                        dur.seconds = 0;
                    }

                    // all-day events get at least one day
                    if (dur.toMillis() <= 0 && allDay)
                    {
                        tempduration = "P1D";
                    }
                    else
                    {
                        tempduration = dur.toString();
                    }
                    Logger.verbose("org.dmfs.calendar.Event", "created duration " + tempduration);
                }
                else if (allDay && !TextUtils.isEmpty(tempduration))
                {
                    // for all-day events we normalize the duration to full days
                    try
                    {
                        Duration normalizedDur = new Duration();
                        normalizedDur.parse(tempduration);

                        // The fields are rebuilt from the total millis before they are rounded.
                        normalizedDur.setFromMillis(normalizedDur.toMillis());

                        // Same rounding as above: 12 hours or more adds a day, and smaller parts
                        // are dropped.
                        if (normalizedDur.hours >= 12)
                        {
                            normalizedDur.days++;
                        }

                        normalizedDur.hours = 0;
                        normalizedDur.minutes = 0;
                        normalizedDur.seconds = 0;

                        // The sign is forced positive, so a parsed negative duration is written as
                        // its absolute day count.
                        normalizedDur.sign = +1;

                        if (normalizedDur.weeks > 0)
                        {
                            normalizedDur.days += normalizedDur.weeks * 7;
                            normalizedDur.weeks = 0;
                        }

                        // A duration under 12 hours ends as "P0D", which the check below passes
                        // through unchanged.
                        tempduration = normalizedDur.days == 0 ? "P0D" : normalizedDur.toString();
                    }
                    catch (ParseException e)
                    {
                        // An unparsable duration on an all-day event falls back to one day.
                        tempduration = "P1D";
                    }
                    Logger.verbose("org.dmfs.calendar.Event", "normalized duration " + tempduration);
                }

                // negative or missing durations fall back to a default
                String durationValue = "PT1S";
                // A value containing "-" is treated as negative and replaced: all-day events get
                // "P1D", others "PT1S".
                if (!TextUtils.isEmpty(tempduration) && !tempduration.contains("-"))
                {
                    durationValue = tempduration;
                }
                else if (allDay)
                {
                    durationValue = "P1D";
                }
                builder.withValue("duration", durationValue);
            }
            else
            {
                // A missing end is rebuilt from the duration, which defaults to one day for
                // all-day events and one second otherwise.
                if (end == null)
                {
                    // we need to recover an end date / duration
                    if (TextUtils.isEmpty(tempduration))
                    {
                        tempduration = allDay ? "P1D" : "PT1S";
                    }

                    Duration duration = new Duration();
                    try
                    {
                        duration.parse(tempduration);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    // The recovered end is held in UTC.
                    end = new TimeWithZone("UTC");
                    end.set(duration.addTo(start.toMillis(false)));
                }
                builder.withValue("dtend", end.toMillis(false));
            }

            builder.withValue("title", title);
            builder.withValue("description", description);
            builder.withValue("rrule", rrules);
            builder.withValue("rdate", rdate);
            builder.withValue("allDay", allDay ? 1 : 0);
            Logger.verbose("org.dmfs.calendar.Event", "committing tz " + tz);
            builder.withValue("eventTimezone", tz);
            builder.withValue("eventLocation", location);
            builder.withValue(CalendarContractCompat.Events.ACCESS_LEVEL, privacy);
            builder.withValue(CalendarContractCompat.Events.AVAILABILITY, visibility);
            builder.withValue("eventStatus", status);
            // check existence of 'active' attendees
            boolean hasAttendees = false;
            for (CalendarSource entry : entries)
            {
                if (entry instanceof AttendeeEntity)
                {
                    // Attendees pending deletion do not count; the loop stops at the first active
                    // one.
                    hasAttendees = !((AttendeeEntity) entry).needsDeletion();
                    if (hasAttendees)
                    {
                        break;
                    }
                }
            }
            builder.withValue("hasAttendeeData", hasAttendees);
            // The organizer is only written when attendee sync is enabled; with the setting off,
            // an update leaves the stored organizer as is.
            if (!TextUtils.isEmpty(organizer) && CalDavSyncAdapter.syncAttendees)
            {
                Logger.verbose("org.dmfs.calendar.Event", "storing organizer " + organizer);
                builder.withValue("organizer", organizer);
            }

            builder.withValue("exdate", exdate);
            builder.withValue("exrule", exrules);
            // event has alarms
            builder.withValue("hasAlarm", alarmIsValid ? 1 : 0);

            if (isException())
            {
                // Exception rows also carry the original all-day flag and instance time;
                // originalTime comes from the RECURRENCE_ID entry, so it must be set here.
                builder.withValue("originalAllDay", originalAllDay ? 1 : 0);

                builder.withValue("originalInstanceTime", originalTime.toMillis(false));
            }

            // The event operation is committed before the child operations so that, for a new
            // event, the children can use its back reference.
            writer.commit();

            /*
             * commit child entries with the insert reference (batch will be assigned to backreference of new entry)
             */
            for (CalendarSource entry : entries)
            {
                if (entry instanceof AlarmEntity)
                {
                    // With localId -1, child rows refer to the pending insert through the back
                    // reference set below.
                    AlarmOperation alarmOperation = localId != -1L ? provider.getAlarmOperation(localId, writer.batch) : provider.getAlarmOperation(-1L, writer.batch);

                    if (localId == -1L)
                    {
                        // get the back reference if new event will be inserted
                        alarmOperation.setBackReference(writer.getBackReference());
                    }
                    ((AlarmEntity) entry).appendOperations(alarmOperation);
                }
            }

            for (CalendarSource entry : entries)
            {
                if (entry instanceof AttendeeEntity)
                {
                    AttendeeOperation attendeeOperation = localId != -1L ? provider.getAttendeeOperation(localId, writer.batch) : provider.getAttendeeOperation(-1L, writer.batch);
                    if (localId == -1L)
                    {
                        attendeeOperation.setBackReference(writer.getBackReference());
                    }
                    ((AttendeeEntity) entry).writeOperations(attendeeOperation);
                }
            }

            // Cleared only after all child operations are appended; an exception above leaves the
            // event marked changed.
            changed = false;

            return true;
        }
        else
        {
            // event didn't change
            return false;
        }
    }

    /**
     * Alarms and attendees stay in the list, marked as removed, so that commit still sees them;
     * other children are dropped at once. Sources not in the list are ignored.
     */
    @Override
    public void remove(CalendarSource sourceToRemove) throws Exception
    {
        /*
         * alarms and attendees are marked as removed, other children are dropped
         */
        if (entries.contains(sourceToRemove) && sourceToRemove instanceof AlarmEntity)
        {
            ((AlarmEntity) sourceToRemove).remove();
        }
        else if (entries.contains(sourceToRemove) && sourceToRemove instanceof AttendeeEntity)
        {
            ((AttendeeEntity) sourceToRemove).remove();
        }
        else if (entries.contains(sourceToRemove))
        {
            entries.remove(sourceToRemove);
        }
    }

    /**
     * Turns the event row into child value entries. A null eventStatus adds no STATUS entry, and
     * commit then writes status 1.
     */
    @Override
    public void onCursorChanged(Cursor eventCursor)
    {
        String tz = TimezoneMapper.mapTimezone(eventCursor.getString(eventCursor.getColumnIndex("eventTimezone")));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", tz);

        Time start = new TimeWithZone("UTC");
        // dtstart must be present; a null or non-numeric value throws here.
        start.set(Long.parseLong(eventCursor.getString(eventCursor.getColumnIndex("dtstart"))));
        addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);

        Time end = null;
        try
        {
            end = new TimeWithZone("UTC");
            // Long.parseLong throws NumberFormatException for a null dtend, so events stored with
            // only a duration get no END entry.
            end.set(Long.parseLong(eventCursor.getString(eventCursor.getColumnIndex("dtend"))));
            addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
        }
        catch (NumberFormatException e)
        {
            // skip this, the duration will be passed only
            end = null;
        }

        String duration = eventCursor.getString(eventCursor.getColumnIndex("duration"));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", eventCursor.getString(eventCursor.getColumnIndex("description")));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", eventCursor.getString(eventCursor.getColumnIndex("title")));
        organizer = eventCursor.getString(eventCursor.getColumnIndex("organizer"));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);

        List<Time> rdates = DateTimeListEntity.parseDates(eventCursor.getString(eventCursor.getColumnIndex("rdate")), "UTC");
        addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
        String rrule = eventCursor.getString(eventCursor.getColumnIndex("rrule"));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", rrule);

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", eventCursor.getString(eventCursor.getColumnIndex("eventLocation")));

        exDates = DateTimeListEntity.parseDates(eventCursor.getString(eventCursor.getColumnIndex("exdate")), "UTC");
        addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exDates);

        String exrule = eventCursor.getString(eventCursor.getColumnIndex("exrule"));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", exrule);

        addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", eventCursor.getInt(eventCursor.getColumnIndex(CalendarContractCompat.Events.ACCESS_LEVEL)));
        addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", eventCursor.getInt(eventCursor.getColumnIndex(CalendarContractCompat.Events.AVAILABILITY)));

        // new tentative events may be stored as confirmed
        if(!eventCursor.isNull(eventCursor.getColumnIndex("eventStatus"))) {
            status=eventCursor.getInt(eventCursor.getColumnIndex("eventStatus"));
            
            // Only new events (state 2) with status 0 are changed, and only when the setting asks
            // for it. forceConfirmed makes setAttribute write status 1 again.
            if(syncState==2 && status==CalendarContract.Events.STATUS_TENTATIVE) {
                if(CalDavSyncAdapter.fixEventState) {
                    forceConfirmed=true;
                    status=CalendarContract.Events.STATUS_CONFIRMED;
                }
           }                
            
            addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
        }

        boolean allDay = eventCursor.getInt(eventCursor.getColumnIndex("allDay")) != 0;
        addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", eventCursor.getInt(eventCursor.getColumnIndex("allDay")) != 0);

        if (allDay)
        {
            start.allDay = true;
            if (end != null)
                end.allDay = true;

            // fix exdates that retrieved with "UTC" but got '00:00:00' instead
            // assuming all times that are 00:00:00 UTC to be exceptions for
            // allday events
            for (Time time : exDates)
            {
                // Only times still flagged as timed are touched; for an all-day event, a midnight
                // UTC value is taken as a date.
                if (time.hour == 0 && time.minute == 0 && time.second == 0 && "UTC".equals(time.timezone) && !time.allDay)
                    time.allDay = true;
            }

            // do the same for rdates
            for (Time time : rdates)
            {
                if (time.hour == 0 && time.minute == 0 && time.second == 0 && "UTC".equals(time.timezone) && !time.allDay)
                    time.allDay = true;
            }
        }

        // All-day times stay in UTC; only timed events move to the event time zone.
        if (tz != null && !allDay)
        {
            start.switchTimezone(tz);
            if (end != null)
                end.switchTimezone(tz);
        }

        try
        {
            int originalIndex = eventCursor.getColumnIndex("originalInstanceTime");
            // originalSyncId is set in onCursorLoaded before this runs; without it the instance
            // time is not read.
            if (!eventCursor.isNull(originalIndex) && originalSyncId != null)
            {
                originalTime = new TimeWithZone("UTC");
                originalTime.set(Long.parseLong(eventCursor.getString(originalIndex)));

                originalIndex = eventCursor.getColumnIndex("originalAllDay");
                if (allDay && TextUtils.isEmpty(eventCursor.getString(originalIndex)) || eventCursor.getInt(originalIndex) != 0)
                {
                    if (originalTime.hour != 0 || originalTime.minute != 0 || originalTime.second != 0)
                    {
                        // round to the nearest day and drop the time part
                        final int month = originalTime.month;
                        int day = originalTime.monthDay;

                        // Rounds to the nearest day: 13:00 on day 5 becomes day 6 at 00:00 UTC,
                        // while 12:00 stays on day 5. normalize carries a day overflow into the
                        // next month.
                        if (originalTime.hour > 12)
                        {
                            day++;
                        }

                        final int year = originalTime.year;

                        originalTime.clear("UTC");
                        originalTime.set(day, month, year);
                        originalTime.normalize(false);
                    }

                    originalTime.allDay = true;
                }
                Logger.verbose("org.dmfs.calendar.Event", "orig " + eventCursor.getString(originalIndex) + " allday " + allDay + " origallday "
                        + originalTime.allDay);

                addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", originalTime);
                addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", eventCursor.getInt(eventCursor.getColumnIndex("originalAllDay")) == 1);
            }
            else if (originalSyncId != null)
            {
                // this is a invalid exception entry (has original sync ID but
                // not original instance time)
                Logger.verbose("org.dmfs.calendar.Event", "Invalid event found: Exception without exception time.\nSee below for details:");
                Logger.verbose("org.dmfs.calendar.Event", " ------------ start of event data ------------ ");
                for (int column = 0; column < eventCursor.getColumnCount(); ++column)
                {
                    Logger.verbose("org.dmfs.calendar.Event", eventCursor.getColumnName(column) + " : " + eventCursor.getString(column));
                }
                Logger.verbose("org.dmfs.calendar.Event", " ------------- end of event data ------------- ");
            }
            else if (!eventCursor.isNull(originalIndex) && eventCursor.getLong(originalIndex) == 0L)
            {
                // This is only logged; a zero instance time on a non-exception adds no entry.
                Logger.warn("org.dmfs.calendar.Event", "originalInstanceTime with value 0 detected! Event is: '" + eventCursor.getString(eventCursor.getColumnIndex("title")) + "'");
            }
        }
        catch (NumberFormatException e)
        {
            // an unparsable original instance time is ignored
        }
    }

    @Override
    public void addAttendeeRow(Cursor attendeeCursor)
    {
        AttendeeEntity entity = new AttendeeEntity(attendeeCursor);
        /*
         * Add entity and updated organizer
         */
        entries.add(entity);
        // Once set, the flag stays set. The comparison ignores case, and a null organizer never
        // sets it.
        organizerChanged |= organizer != null && !organizer.equalsIgnoreCase(entity.getName());
    }

    @Override
    public void onCursorLoaded(Cursor eventCursor)
    {
        localId = eventCursor.getLong(eventCursor.getColumnIndex(BaseColumns._ID));
        String base64encodedSource = eventCursor.getString(eventCursor.getColumnIndex("_sync_id"));

        if (!TextUtils.isEmpty(base64encodedSource))
        {
            // decode the sync id
            try
            {
                // decode base64
                syncId = new String(Base64.decode(base64encodedSource, Base64.URL_SAFE | Base64.NO_WRAP));
                // A decoded sync id that does not start with "http" is dropped, so the event loads
                // as new (state 2).
                if (!syncId.startsWith("http"))
                {
                    // clear the sync id to mark the state as new event
                    Logger.warn("org.dmfs.calendar.Event", "illegal source '" + syncId + "' in calendar: "
                            + eventCursor.getLong(eventCursor.getColumnIndex("calendar_id")) + " - assuming new event");
                    syncId = null;
                }
            }
            catch (Exception e)
            {
                syncId = null;
                Logger.warn("org.dmfs.calendar.Event", "illegal base-64 '" + base64encodedSource + "' in calendar: "
                        + eventCursor.getLong(eventCursor.getColumnIndex("calendar_id")) + " - assuming new event");
            }
        }

        uid = eventCursor.getString(eventCursor.getColumnIndex(CalendarContractCompat.UidColumns.UID));

        // deleted and dirty are only honoured when CalendarContractCompat.isSyncAdapter is false;
        // otherwise both stay false and the event loads as state 1 or 2.
        boolean deleted = !CalendarContractCompat.isSyncAdapter && eventCursor.getInt(eventCursor.getColumnIndex("deleted")) != 0;
        boolean dirty = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContractCompat.SyncColumns.DIRTY)) != 0;
        dirty = dirty && !deleted && !CalendarContractCompat.isSyncAdapter;

        base64encodedSource = eventCursor.getString(eventCursor.getColumnIndex(CalendarContractCompat.Events.ORIGINAL_SYNC_ID));
        if (!TextUtils.isEmpty(base64encodedSource))
        {
            try
            {
                // Exceptions take the parent sync id as their own syncId too, replacing the
                // decoded _sync_id; an undecodable value aborts loading.
                originalSyncId = syncId = new String(Base64.decode(base64encodedSource, Base64.URL_SAFE | Base64.NO_WRAP));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + base64encodedSource + " Source " + syncId, e);
            }
        }

        // Order decides: deleted (4) beats new (2), new beats dirty (3), and everything else is
        // unchanged (1). This must be set before onCursorChanged, which checks for state 2.
        this.syncState = deleted ? 4 : TextUtils.isEmpty(syncId) ? 2 : dirty ? 3 : 1;

        // originalSyncId must be set before this call, because onCursorChanged reads the instance
        // time only for exceptions.
        onCursorChanged(eventCursor);
        loaded = true;

        provider.queryReminders(localId, this);

        /*
         * Add a default alarm entry if none was loaded and the setting asks for it
         */
        if (!hasAlarms && CalDavSyncAdapter.addDefaultAlarm)
        {
            // Checked after the provider query, so alarm rows added through addReminderRow by
            // then suppress the default alarm.
            entries.add(new AlarmEntity());
        }

        /*
         * Only load the attendees if the setting is enabled
         */
        if (CalDavSyncAdapter.syncAttendees)
        {
            provider.queryAttendees(localId, this);
        }

        Logger.verbose("org.dmfs.calendar.Event", "load event " + localId + ": " + syncId + " - " + uid + " - " + deleted + " - " + dirty + " - "
                + syncState);
    }

    public void addTextValue(String key, String value)
    {
        entries.add(new TextEntry(key, value));
    }

    public void addTimeValue(String key, Time value)
    {
        entries.add(new TimeEntry(key, value));
    }

    public void addIntValue(String key, int value)
    {
        entries.add(new NumberedEntry(key, value));
    }

    public void addTimeListValue(String key, List<Time> times)
    {
        entries.add(new TimeListEntry(key, times));
    }

    public void addBoolValue(String key, boolean value)
    {
        entries.add(new PropertyEntity(key, value));
    }

    /**
     * Returns the original instance time of a new or updated canceled event without uid and without attendee changes, null otherwise.
     */
    public Time getDetachedTime()
    {
        // Only new or dirty events with no uid, no organizer mismatch and status 2 qualify. The
        // result can still be null when no instance time was loaded.
        return (syncState == 2 || syncState == 3) && TextUtils.isEmpty(uid) && !organizerChanged && status == CalendarContract.Events.STATUS_CANCELED ? originalTime : null;
    }

    public void addExDate(Time exdate)
    {
        // A null date is ignored.
        if (exdate == null)
            return;

        // The EXDATE entry is registered only once, when the list is first created.
        if (exDates == null)
        {
            exDates = new ArrayList<Time>();
            addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exDates);
        }

        exDates.add(exdate);
        changed = true;
        // Forces an update on the next commit call.
        syncState = 3;
    }

    @Override
    public void addReminderRow(Cursor reminderCursor)
    {
        AlarmEntity entity = new AlarmEntity(reminderCursor);
        this.hasAlarms = true;
        this.entries.add(entity);
    }

    public void scheduleDelete() throws Exception
    {
        // The delete runs on the next commit call, before any value is read.
        this.pendingDelete = true;
        Logger.verbose("org.dmfs.calendar.Event", "removing event " + getSyncId());
    }

    public void markDeleted()
    {
        this.syncState = 4;
    }
    
    @Override
    public void setAttribute(String key, String value) throws Exception {
        // Nothing happens when the uid is unchanged. The key becomes the sync id and the value
        // becomes the uid.
        if(!TextUtils.equals(uid, value)) {
            this.uid=value;
            this.syncId=key;
            
            /*
             * A stored event is updated right away.
             */
            if(localId !=-1) {
                // Stored events are written at once; unstored ones get the new ids with their
                // insert in commit.
                final EventWriter writer=provider.getWriter(localId);
                final ContentProviderOperation.Builder builder = writer.update(this.syncId, this.uid, isException());
                if(forceConfirmed) {
                    // Keeps a new tentative event that was stored as confirmed in the confirmed
                    // state for this update too.
                    builder.withValue("eventStatus", CalendarContract.Events.STATUS_CONFIRMED);
                }
                writer.commit();
            }
        }
    }
}
