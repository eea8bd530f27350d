/*
 * Represents one calendar event as the set of database rows that share its source, a series row
 * plus detached instances, each wrapped in an EventSyncEntry. An entity is built either from an
 * events cursor row, where onCursorLoaded decodes the stored sync id into the source and derives
 * the state, or from another IdEntity through copyFrom. Child rows are fetched through the
 * EventStore, which calls back onCursorChanged for each row. getChildren triggers this lazily for
 * unchanged events. Changes are only scheduled on the children, and commit asks every child to
 * write them.
 */
package calendar.sync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import app.source.CalendarSource;
import app.source.info.ExtendedSource;
import app.source.info.IdEntity;
import app.tree.walk.NodeEditor;
import calendar.CalendarContractCompat;
import util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single calendar event, which may consist of a series and detached instances.
 * <p>
 * State after loading from the DB:<br>
 * state 1 -> same as DB
 * <li>state 2 -> db instance inserted
 * <li>state 3 -> db instance updated
 * <li>state 4 -> db instance deleted
 * </p>
 */
public class EventEntity implements IdEntity, CursorListener, NodeEditor
{
    /* current entry data */
    private String source;
    private String uid;

    /* additional attributes */
    private boolean modified = false;
    private boolean deleting = false;
    private boolean loaded = false;

    private long rowId = -1;
    private int state;

    /* children */
    private ArrayList<ExtendedSource> instances = new ArrayList<ExtendedSource>();
    private EventSyncEntry masterInstance = null;

    /* client context */
    private EventStore store;


    public EventEntity(Cursor data, EventStore store)
    {
        this.store = store;
        onCursorLoaded(data);
        // Events that are not in state 1 load their children right away; state 1 events wait for
        // getChildren.
        if (state != 1)
        {
            Logger.verbose("org.dmfs.calendar.CalendarEntity", "loading event data for " + source);
            loadChildren();
        }
    }


    public EventEntity(CalendarSource data, EventStore store) throws Exception
    {
        // Only IdEntity sources are accepted; anything else raises IOException.
        if (!isCompatible(data))
        {
            throw new IOException("incompatible syncClass");
        }
        state = 6;
        source = data.getSyncId();
        uid = data.getVersion();
        this.store = store;
        // copyFrom sets source and uid again from the same data and also adopts its children.
        copyFrom(data);
    }


    private void loadChildren()
    {
        // loaded comes from the return value of queryById, so a failed query leaves the children
        // to be queried again on the next call.
        if (!loaded && rowId != -1)
        {
            loaded = store.queryById(rowId, this);
            if (!TextUtils.isEmpty(source))
            {
                // The source is re-encoded as URL-safe base64 without line wraps, the same form
                // onCursorLoaded decodes, so rows stored under this sync id are found.
                store.queryBySyncId(Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP), this);

                /*
                 * remove all exceptions as they are being read and set EXDATEs in the master event accordingly
                 */
                if (masterInstance != null)
                {
                    // Exception cleanup only runs above API level 10.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                    {
                        for (ExtendedSource child : this.instances)
                        {
                            if (child instanceof EventSyncEntry)
                            {
                                // Each child with a detached time is scheduled for deletion and
                                // marked deleted, and its time becomes an EXDATE of the master.
                                // Children without a detached time stay as they are.
                                Time detachedTime = ((EventSyncEntry) child).getDetachedTime();
                                if (detachedTime != null)
                                {
                                    try
                                    {
                                        Logger.info("org.dmfs.calendar.CalendarEntity", "removing cancelled instance " + child.getSyncId());
                                        ((EventSyncEntry) child).scheduleDelete();
                                        ((EventSyncEntry) child).markDeleted();
                                        masterInstance.addExDate(detachedTime);
                                    }
                                    catch (Exception e)
                                    {
                                        // A failure on one child is printed, and the loop moves on
                                        // to the next child.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }


    @Override
    public String getVersion()
    {
        return uid;
    }


    @Override
    public String getVersionOf(String syncId)
    {
        // The uid is returned whatever syncId is passed.
        return uid;
    }


    @Override
    public void preload(List<CalendarSource> items) throws Exception
    {
    }


    @Override
    public void remove(CalendarSource item) throws Exception
    {
        // Items not in the list are ignored. A removed instance stays in the list and is only
        // deleted when commit runs.
        if (instances.contains(item))
        {
            ((EventSyncEntry) item).scheduleDelete();
        }
    }


    @Override
    public void setAttribute(String uri, String val) throws Exception
    {
        // Nothing changes when the value equals the current uid, even if the uri differs.
        // Otherwise source and uid are replaced and every instance receives the pair.
        if (!TextUtils.equals(uid, val))
        {
            uid = val;
            source = uri;
            for (ExtendedSource instance : instances)
            {
                ((EventSyncEntry) instance).setAttribute(uri, val);
            }
        }
    }


    @Override
    public boolean hasCapability(int idx)
    {
        // True only when idx has no bits outside 9. For example, 8 and 9 pass, 2 and 3 fail, and 0
        // passes.
        return (idx & 9) == idx;
    }


    @Override
    public void copyFrom(CalendarSource data) throws Exception
    {
        if (!(data instanceof IdEntity))
        {
            throw new IOException("incompatible syncclass");
        }

        IdEntity eventData = (IdEntity) data;

        // copyFrom replaces, not merges: old instances are scheduled for deletion but kept in the
        // list, and the source's children are appended.
        for (CalendarSource instance : instances)
        {
            ((EventSyncEntry) instance).scheduleDelete();
        }
        for (CalendarSource instance : eventData.getSources())
        {
            // addChild wraps and appends each child, dropping children that are not
            // ExtendedSource.
            addChild(instance);
        }
        source = eventData.getSyncId();
        uid = eventData.getVersion();
        modified = true;
    }


    @Override
    public boolean hasFeature(int flag)
    {
        // Only 0 and 2 report true.
        return (flag & 2) == flag;
    }


    @Override
    public CalendarSource addChild(CalendarSource source) throws Exception
    {
        // Each accepted child is wrapped in a new EventSyncEntry tied to the same store. The
        // wrapper, not the source, is what the list and the caller hold.
        if (source instanceof ExtendedSource)
        {
            EventSyncEntry instance = new EventSyncEntry(source, store);
            instances.add(instance);
            return instance;
        }
        else
        {
            return null;
        }
    }


    @Override
    public void onCursorChanged(Cursor event)
    {
        EventSyncEntry entry = new EventSyncEntry(event, store);
        // Every row lands in instances, so the master is also listed there.
        if (!entry.isException())
        {
            // The last non-exception row becomes the master, while exception rows are still kept as
            // instances.
            this.masterInstance = entry;
        }
        instances.add(entry);
    }


    @Override
    public CalendarSource[] getChildren() throws Exception
    {
        // Events without a row id never load from the store, so they return only the children
        // added by copyFrom or addChild.
        if (!loaded)
        {
            loadChildren();
        }
        return instances.toArray(new EventSyncEntry[instances.size()]);
    }


    @Override
    public void onCursorLoaded(Cursor data)
    {
        rowId = data.getLong(data.getColumnIndex("_id"));
        boolean detached = false;
        String encodedSource = data.getString(data.getColumnIndex("_sync_id"));
        if (TextUtils.isEmpty(encodedSource))
        {
            // Detached exception rows have no sync id of their own and fall back to the original
            // sync id of their series; only then is detached set.
            encodedSource = data.getString(data.getColumnIndex(CalendarContractCompat.SyncIdColumns.ORIGINAL_SYNC_ID));
            detached = !TextUtils.isEmpty(encodedSource);
            if (detached)
            {
                Logger.verbose("org.dmfs.calendar.CalendarEntity", "loading source from exception");
            }
        }
        if (!TextUtils.isEmpty(encodedSource))
        {
            try
            {
                source = new String(Base64.decode(encodedSource, Base64.URL_SAFE | Base64.NO_WRAP));
                // Only decoded sources starting with http are kept. Others are dropped, and the
                // event counts as new.
                if (!source.startsWith("http"))
                {
                    Logger.warn("org.dmfs.calendar.CalendarEntity", "illegal source '" + source + "' in calendar "
                        + data.getLong(data.getColumnIndex("calendar_id")) + " - assuming new event");
                    source = null;
                }
            }
            catch (Exception e)
            {
                // A decoding failure is treated like a missing source, so the state below becomes
                // 2 unless the row is deleted.
                Logger.warn("org.dmfs.calendar.CalendarEntity", "illegal base-64 '" + encodedSource + "' in calendar " + data.getLong(data.getColumnIndex("calendar_id"))
                    + " - assuming new event");
                source = null;
            }
        }

        uid = data.getString(data.getColumnIndex(CalendarContractCompat.Events.UID));
        // On a read-only provider, deleted and dirty are both forced false.
        boolean deleted = ((!CalendarContractCompat.READ_ONLY) && (data.getInt(data.getColumnIndex("deleted")) != 0));
        boolean dirty = ((data.getInt(data.getColumnIndex(CalendarContractCompat.SyncColumns.DIRTY)) != 0) && (!deleted) && (!CalendarContractCompat.READ_ONLY));
        // Worked cases: a deleted series row gives 4; a row without a usable source gives 2; a
        // dirty row, or one whose encoded id the store reports through hasSyncId, gives 3; a
        // clean, unreported row gives 1. A deleted detached instance skips 4 and falls through to
        // the later checks.
        state = (deleted && !detached) ? 4 : (TextUtils.isEmpty(source) ? 2 : ((dirty || store.hasSyncId(encodedSource)) ? 3 : 1));
    }


    @Override
    public boolean isSameContent(CalendarSource other) throws Exception
    {
        // Only unchanged events (state 1) have the same content, matched by source and then by uid.
        return (state == 1)
            && (isSameEntity(other)
        && TextUtils.equals(uid, ((ExtendedSource) other).getVersion()));
    }


    @Override
    public boolean isSameEntity(CalendarSource other) throws Exception
    {
        // TextUtils.equals treats two null sources as equal, so two events without a source match
        // each other.
        return isCompatible(other) && TextUtils.equals(getSyncId(), other.getSyncId());
    }


    @Override
    public CalendarSource findChild(CalendarSource other) throws Exception
    {
        // Returns the first instance whose entity matches, in list order, or null when none does.
        for (CalendarSource instance : instances)
        {
            if (instance.isSameEntity(other))
            {
                return instance;
            }
        }
        return null;
    }


    protected boolean isCompatible(CalendarSource other)
    {
        return other instanceof IdEntity;
    }


    @Override
    public int getSyncState()
    {
        return state;
    }


    @Override
    public String getText()
    {
        return source;
    }


    @Override
    public boolean commit() throws Exception
    {
        boolean result = false;
        // While deleting, every instance's commit still runs, but the result is always true
        // and both flags reset.
        if (deleting)
        {
            for (ExtendedSource instance : instances)
            {
                result |= ((EventSyncEntry) instance).commit();
            }
            modified = false;
            deleting = false;
            return true;
        }
        // The result is true when any instance's commit returns true, and false for an empty list.
        for (ExtendedSource instance : instances)
        {
            result |= ((EventSyncEntry) instance).commit();
        }
        return result;
    }


    @Override
    public boolean releaseResources()
    {
        return false;
    }


    @Override
    public String getSyncId()
    {
        return source;
    }


    @Override
    public Set<CalendarSource> getSources()
    {
        // The set is a fresh copy, so changing it leaves the instance list alone.
        return new HashSet<CalendarSource>(instances);
    }


    public void delete() throws Exception
    {
        // The flag is set before the children are loaded and scheduled, and commit resets it after
        // writing.
        deleting = true;

        // getChildren loads the rows first if needed, so every stored instance is scheduled;
        // nothing is written until commit.
        CalendarSource[] children = getChildren();

        for (CalendarSource instance : children)
        {
            ((EventSyncEntry) instance).scheduleDelete();
        }
        Logger.verbose("org.dmfs.calendar.CalendarEntity", "removing event " + source);
    }
}
