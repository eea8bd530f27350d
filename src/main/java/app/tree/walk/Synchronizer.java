package app.tree.walk;

import android.text.TextUtils;

import app.source.CalendarSource;
import app.sync.SyncStateException;
import util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronizes the entities of two editors.
 * <p>
 * Entity status values: 1 unchanged, 2 new, 3 modified, 4 deleted, 5 to be classified.
 */
public class Synchronizer implements IndexedVisitor {

	/**
	 * The resolver used for nested editor synchronizations.
	 */
	private static final NodeVisitor defaultResolver = new LevelVisitor(1);

	private boolean finished = false;

	private NodeEditor firstProvider, secondProvider;

	/**
	 * Entries paired by their UID.
	 */
	private Map<String, SyncEntry> pairs = new HashMap<String, SyncEntry>();

	/**
	 * Entries to insert.
	 */
	private List<SyncEntry> toInsert = new ArrayList<SyncEntry>();

	/**
	 * Entries to update.
	 */
	private List<SyncEntry> toUpdate = new ArrayList<SyncEntry>();

	/**
	 * Entries to remove.
	 */
	private List<SyncEntry> toRemove = new ArrayList<SyncEntry>();

	/**
	 * Conflicting pairs, indexed by the order they were found in.
	 */
	private Map<Integer, SyncEntry> conflicts = new HashMap<Integer, SyncEntry>();

	/**
	 * One-Way sync mode
	 */
	private boolean oneWay;
	private boolean reverseSync;

	/**
	 * Synchronize nested editors with their own synchronizer. It is enabled by default.
	 */
	private boolean mergeEnabled = true;

	private int batchSize = 25;


	public Synchronizer(NodeEditor first, NodeEditor second, boolean oneWay, boolean reverseSync) {
		firstProvider = first;
		secondProvider = second;

		this.oneWay = oneWay;
		this.reverseSync = reverseSync;
	}


	/**
	 * Status 0 marks a side that has no entity.
	 */
	private class SyncEntry {
		CalendarSource first, second;
		int firstStatus, secondStatus;


		public SyncEntry(CalendarSource first, int firstStatus, CalendarSource second, int secondStatus) {
			this.first = first;
			this.second = second;
			this.firstStatus = firstStatus;
			this.secondStatus = secondStatus;
		}
	}


	@Override
	public void visit(int id, int choice) throws Exception {
		// For choices 1 and 2, id must still be a key of conflicts.
		SyncEntry entry = conflicts.get(id);
		switch (choice) {
		case 1:
			// keep the version of the first provider
			if (entry.firstStatus == 3 && entry.secondStatus == 3) {
				// With the first side modified, updateEntry copies the first entity onto the
				// second.
				entry.secondStatus = 1;
				updateEntry(entry);
			}
			else if (entry.firstStatus == 3 && entry.secondStatus == 4) {
				secondProvider.remove(entry.second);
				insertEntry(new SyncEntry(entry.first, 2, null, 0));
			}
			else if (entry.firstStatus == 4 && entry.secondStatus == 3) {
				// Keeping the first side's deletion: removeEntry sees status 4 and removes both
				// entities.
				entry.secondStatus = 1;
				removeEntry(entry);
			}
			Logger.verbose("org.dmfs.sync.Synchronator", "remove conflict " + id);
			conflicts.remove(id);
			break;
		case 2:
			// keep the version of the second provider
			if (entry.firstStatus == 3 && entry.secondStatus == 3) {
				// Conflicts exist only in two-way mode, so updateEntry takes its !oneWay branch
				// and copies the second entity into the first.
				entry.firstStatus = 1;
				updateEntry(entry);
			}
			else if (entry.firstStatus == 3 && entry.secondStatus == 4) {
				// Keeping the second side's deletion: in two-way mode removeEntry removes both
				// entities.
				entry.firstStatus = 1;
				removeEntry(entry);
			}
			else if (entry.firstStatus == 4 && entry.secondStatus == 3) {
				firstProvider.remove(entry.first);
				insertEntry(new SyncEntry(null, 0, entry.second, 2));
			}
			Logger.verbose("org.dmfs.sync.Synchronator", "remove conflict " + id);
			conflicts.remove(id);
			break;
		case 3:
			// leave both entities untouched
			Logger.verbose("org.dmfs.sync.Synchronator", "remove conflict " + id);
			conflicts.remove(id);
			break;
		case 4:
			// Stops processing. Later flush calls do nothing, and this conflict stays in the map.
			finished = true;
			break;
		default:
			// unknown callback result
			break;
		}

	}


	private void updateEntry(SyncEntry entry) throws Exception {
		Synchronizer merger;

		// && binds tighter than ||: the first side wins when it was modified, or in one-way
		// reverse mode. Copying goes from first into second.
		if (entry.firstStatus == 3 || oneWay && reverseSync) {
			if (NodeEditor.class.isInstance(entry.first) && NodeEditor.class.isInstance(entry.second) && mergeEnabled) {
				// synchronize the nested editors
				merger = new Synchronizer((NodeEditor) entry.first, (NodeEditor) entry.second, true, true);
			}
			else {
				entry.second.copyFrom(entry.first);
				return;
			}
		}
		else if (!oneWay) {
			if (NodeEditor.class.isInstance(entry.first) && NodeEditor.class.isInstance(entry.second) && mergeEnabled) {
				// synchronize the nested editors
				merger = new Synchronizer((NodeEditor) entry.second, (NodeEditor) entry.first, true, true);
			}
			else {
				entry.first.copyFrom(entry.second);
				return;
			}
		}
		else {
			// ignore entries absent from first node in one-way mode
			return;
		}

		try {
			// The nested run always uses the default resolver and no update limit (-1 counts as
			// unlimited).
			merger.sync(defaultResolver, -1);
			merger.flush();
		}
		catch (EntityException e) {
			// failures of the nested synchronization are ignored
		}
	}


	public void flush() throws Exception {
		if (finished)
			return;

		try {
			firstProvider.commit();
			secondProvider.commit();

			// make sure the providers know each other
			if (firstProvider.hasCapability(4) && secondProvider.hasCapability(8)) {
				secondProvider.setAttribute(firstProvider.getText(), firstProvider.getVersion());
			}

			if (firstProvider.hasCapability(8) && secondProvider.hasCapability(4)) {
				firstProvider.setAttribute(secondProvider.getText(), secondProvider.getVersion());
			}

			firstProvider.commit();
			secondProvider.commit();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Set the batch size for batch synchronizations. Batch sync will commit node additions/changes in batches. Default batch size is 25.
	 * 
	 * @param size
	 *            The number of entries to commit per batch.
	 */
	public void setBatchSize(int size) {
		// Sizes below 1 are ignored and the previous value stays. A batch size of 0 would make
		// takeBatch return empty batches forever, so the list would never shrink.
		if (size >= 1) {
			batchSize = size;
		}
	}


	private void insertBatch(List<SyncEntry> entries) throws Exception {
		preloadBatch(entries);

		for (SyncEntry entry : entries) {
			insertEntry(entry);
		}
	}


	private void updateBatch(List<SyncEntry> entries) throws Exception {
		preloadBatch(entries);

		for (SyncEntry entry : entries) {
			updateEntry(entry);
		}
	}


	private void preloadBatch(List<SyncEntry> entries) throws Exception {

		List<CalendarSource> changedFirst = new ArrayList<CalendarSource>();
		List<CalendarSource> changedSecond = new ArrayList<CalendarSource>();

		for (SyncEntry entry : entries) {
			if (entry.first != null)
				changedSecond.add(entry.first);
			// In one-way mode, second-side nodes are never collected.
			if (!oneWay && entry.second != null) {
				changedFirst.add(entry.second);
			}
		}

		preload(changedFirst, false);
		preload(changedSecond, true);

	}


	private void insertEntry(SyncEntry entry) throws Exception {

		CalendarSource source = null;

		if (entry.first != null) {
			source = entry.first;
			try {
				secondProvider.addChild(source);
				source.releaseResources();
			}
			catch (EntityException e) {
				// nothing we can do
				return;
			}
		}
		else {
			// In one-way mode, entries present only on the second side are never copied. With
			// reverse sync they are removed instead.
			if (oneWay) {
				if (reverseSync) {
					secondProvider.remove(entry.second);
				}
				return;
			}

			source = entry.second;
			try {
				firstProvider.addChild(source);
				source.releaseResources();
			}
			catch (EntityException e) {
				// nothing we can do
				return;
			}
		}
	}


	private void preload(List<CalendarSource> entries, boolean targetIsSecond) throws Exception {
		if (targetIsSecond) {
			secondProvider.preload(entries);
		}
		else {
			firstProvider.preload(entries);
		}

	}


	/**
	 * Resolves the conflict nodes.
	 * 
	 * @param resolver
	 *            the visitor that resolves each conflict.
	 * @throws Exception 
	 */
	private void resolveConflicts(NodeVisitor resolver) throws Exception {
		// iterate over a copy, the resolver may remove conflicts
		Set<Integer> keys = new HashSet<Integer>(conflicts.keySet());
		Logger.verbose("org.dmfs.sync.Synchronator", "conflicts: " + keys.size());
		for (Integer id : keys) {
			SyncEntry conn = conflicts.get(id);
			Logger.verbose("org.dmfs.sync.Synchronator", "conflicting entities " + id.toString() + ": " + (conn.first == null ? conn.second.getSyncId() : conn.first.getSyncId()) + "  "
					+ conn.firstStatus + " " + conn.secondStatus);

			resolver.visit(id, conn.first, conn.second, this);
		}
	}


	/**
	 * Marks modified entities as unchanged if the provider supports it and the counterpart already matches them.
	 * 
	 * @param e
	 *            The entity pair.
	 * @throws java.lang.Exception
	 */
	private void resolveStatus(SyncEntry e) throws Exception {

		// only do something if a modified entity belongs to a provider with capability 16
		if ((!firstProvider.hasCapability(16) || e.firstStatus != 3)
				&& (!secondProvider.hasCapability(16) || e.secondStatus != 3))
			return;

		// check each state combination
		if (e.firstStatus == 3 && e.secondStatus == 3) {
			// Only one side is ever downgraded to unchanged here. If both providers support
			// capability 16, a 3/3 pair stays a conflict.
			if (firstProvider.hasCapability(16)) {
				if (!secondProvider.hasCapability(16)
						&& e.second.hasFeature(2) && e.first.hasFeature(1) && TextUtils.equals(e.second.getVersionOf(e.first
						.getSyncId()), e.first.getVersion())) {
					e.firstStatus = 1;
				}
			}
			else if (e.first.hasFeature(2) && e.second.hasFeature(1) && TextUtils.equals(e.first.getVersionOf(e.second
					.getSyncId()), e.second.getVersion())) {
				e.secondStatus = 1;
			}
		}
		else if (e.firstStatus == 3 && e.secondStatus != 3) {
			if (!firstProvider.hasCapability(16))
				return;
			if (e.secondStatus != 4 && e.first.isSameContent(e.second)) {
				e.firstStatus = 1;
				e.secondStatus = 1;
			}
			else if (e.second != null && e.secondStatus == 4
					&& (e.first.hasFeature(1) && e.second.hasFeature(2))
					&& TextUtils.equals(e.second.getVersionOf(e.first.getSyncId()), e.first.getVersion())) {
				e.firstStatus = 1;
			}
		}
		else {
			if (!secondProvider.hasCapability(16))
				return;
			if (e.firstStatus != 4 && e.second.isSameContent(e.first)) {
				e.firstStatus = 1;
				e.secondStatus = 1;
			}
			else if (e.first != null && e.firstStatus == 4
					&& (e.second.hasFeature(1) && e.first.hasFeature(2))
					&& TextUtils.equals(e.first.getVersionOf(e.second.getSyncId()), e.second.getVersion()))
				e.secondStatus = 1;
		}
	}


	/**
	 * Walk over the pairs and divide them into several classes, depending on the their state.
	 * 
	 * @throws Exception
	 */
	private void classifyPairs() throws SyncStateException, Exception {

		for (String id : pairs.keySet()) {
			SyncEntry e = pairs.get(id);

			if (e.first == null) {
				resolveSource(e);
			}

			if (e.second == null) {
				resolveDestination(e);
			}

			// If both sides are 5, classifySource's case 5 sets both statuses.
			if (e.firstStatus == 5) {
				classifySource(e);
			}
			else if (e.secondStatus == 5) {
				classifyDestination(e);
			}

			resolveStatus(e);

			// order the pair into the queues
			queueEntry(e);
		}
	}


	private void classifySource(SyncEntry e) throws SyncStateException, Exception {
		if (!firstProvider.hasCapability(1)) {
			if (firstProvider.hasCapability(16) && e.first.isSameContent(e.second)) {
				e.firstStatus = 1;
			}
			else {
				e.firstStatus = 3;
			}
			return;
		}

		switch (e.secondStatus) {
		case 1:
			if (e.first.isSameContent(e.second)) {
				e.firstStatus = 1;
			}
			else {
				e.firstStatus = 3;
			}
			break;
		case 2:
			// A status of 2 on a UID-paired entity aborts the whole sync.
			throw new SyncStateException("destination reports existing entity as new: " + e.first.getSyncId());
		case 3:
			if (e.first.hasFeature(1) && e.second.hasFeature(2) && TextUtils.equals(e.first.getVersion(), e.second.getVersionOf(e.first.getSyncId()))) {
				e.firstStatus = 1;
			}
			else {
				e.firstStatus = 3;
			}
			break;
		case 4:
			if (e.first.hasFeature(1) && e.second.hasFeature(2) && TextUtils.equals(e.first.getVersion(), e.second.getVersionOf(e.first.getSyncId()))) {
				e.firstStatus = 1;
			}
			else {
				e.firstStatus = 3;
			}
			break;
		case 5:
			if (e.first.isSameContent(e.second)) {
				e.firstStatus = 1;
				e.secondStatus = 1;
			}
			else {
				e.firstStatus = 3;
				e.secondStatus = 3;
			}
			break;

		default:
			// Any other status, for example 0 from an absent side, aborts the sync.
			throw new Exception("invalid status " + e.secondStatus + " for " + e.second.getSyncId());
		}
	}


	private void classifyDestination(SyncEntry e) throws SyncStateException, Exception {
		if (!secondProvider.hasCapability(1)) {
			if (secondProvider.hasCapability(16) && e.second.isSameContent(e.first)) {
				e.secondStatus = 1;
			}
			else {
				e.secondStatus = 3;
			}
		}
		else
		{
			switch (e.firstStatus) {
			case 1:
				if (e.second.isSameContent(e.first)) {
					e.secondStatus = 1;
				}
				else {
					e.secondStatus = 3;
				}
				break;
			case 2:
				throw new SyncStateException("source reports existing entity as new: " + e.second.getSyncId());
			case 3:
				if (e.second.hasFeature(1) && e.first.hasFeature(2) && TextUtils.equals(e.second.getVersion(), e.first.getVersionOf(e.second.getSyncId()))) {
					e.secondStatus = 1;
				}
				else {
					e.secondStatus = 3;
				}
				break;
			case 4:
				if (e.second.hasFeature(1) && e.first.hasFeature(2) && TextUtils.equals(e.second.getVersion(), e.first.getVersionOf(e.second.getSyncId()))) {
					e.secondStatus = 1;
				}
				else {
					e.secondStatus = 3;
				}
				break;
			case 5:
				if (e.second.isSameContent(e.first)) {
					e.firstStatus = 1;
					e.secondStatus = 1;
				}
				else {
					e.firstStatus = 3;
					e.secondStatus = 3;
				}
				break;

			default:
				// Any other status, for example 0 from an absent side, aborts the sync.
				throw new Exception("invalid status " + e.firstStatus + " for " + e.first.getSyncId());
			}
		}
	}


	private void resolveDestination(SyncEntry e) throws SyncStateException, Exception {

		NodeEditor second = secondProvider;

		if (second.hasCapability(1) && second.hasCapability(2)) {
			if (e.firstStatus != 5 && e.firstStatus != 3) {
				if (e.firstStatus != 4) {
					throw new SyncStateException("no destination reported for " + e.first.getSyncId());
				}
				e.secondStatus = 4;
				return;
			}

			if (firstProvider.hasCapability(32)) {
				e.second = second.findChild(e.first);
				if (e.second != null) {
					// match found
					e.secondStatus = e.second.getSyncState();
					return;
				}
			}
		}
		else if (second.hasCapability(1) && !second.hasCapability(2)) {
			if (e.firstStatus == 5) {
				e.firstStatus = 3;
			}
			e.secondStatus = 4;
			return;
		}
		else if (!second.hasCapability(2) || second.hasCapability(1)) {
			throw new SyncStateException("invalid destination features: " + second.getText());
		}
		else if (e.firstStatus == 5) {
			e.secondStatus = 4;
			try {
				e.second = second.findChild(e.first);
				if (e.second == null) {
					// No counterpart was found, so the first entity is queued for insertion.
					e.firstStatus = 2;
					e.secondStatus = 4;
					return;
				}
				e.secondStatus = e.second.getSyncState();
				return;
			}
			catch (Exception e1) {
				// lookup failed, keep the current state
				return;
			}
		}
		else {
			e.secondStatus = 1;
			// A deleted first entity returns even without a counterpart, so it is never turned
			// into a new entry.
			if ((e.second = second.findChild(e.first)) != null || e.firstStatus == 4) {
				return;
			}
		}

		// no counterpart, treat the entity as new
		e.firstStatus = 2;
	}


	private void resolveSource(SyncEntry e) throws SyncStateException, Exception {

		NodeEditor first = firstProvider;

		if (first.hasCapability(1) && first.hasCapability(2)) {
			if (e.secondStatus != 5 && e.secondStatus != 3) {
				if (e.secondStatus != 4) {
					throw new SyncStateException("no source reported for " + e.second.getSyncId());
				}
				e.firstStatus = 4;
				return;
			}
		}
		else if (first.hasCapability(1) && !first.hasCapability(2)) {
			if (e.secondStatus == 5) {
				e.firstStatus = 4;
				e.secondStatus = 3;
				return;
			}
			e.firstStatus = 4;
			return;
		}
		else if (!first.hasCapability(2) || first.hasCapability(1)) {
			throw new SyncStateException("invalid source features: " + first.getText());
		}
		else if (e.secondStatus == 5) {
			e.secondStatus = 3;
			try {
				e.first = first.findChild(e.second);
				if (e.first == null) {
					e.secondStatus = 2;
					e.firstStatus = 4;
					return;
				}
				e.firstStatus = e.first.getSyncState();
				return;
			}
			catch (Exception e1) {
				// lookup failed, keep the current state
				return;
			}
		}
		else {
			e.firstStatus = 1;
			// With capability 64 on the second provider, the lookup is skipped and first stays
			// null. queueEntry tries the lookup again later.
			if (secondProvider.hasCapability(64) || (e.first = first.findChild(e.second)) != null || e.secondStatus == 4) {
				return;
			}
		}

		// no counterpart, treat the entity as new
		e.secondStatus = 2;
	}


	/**
	 * Queue up pair and sort by conflicts or insertion
	 * 
	 * @param e
	 *            synchronized entry
	 * @throws Exception
	 */
	private void queueEntry(SyncEntry e) throws Exception {

		// new entities are inserted
		if (e.firstStatus == 2 || e.secondStatus == 2) {
			// New entities from either side share this queue and are inserted by insertBatch.
			toInsert.add(e);
		}
		else {
			// complete the identity of either node
			if (e.first == null)
				e.first = firstProvider.findChild(e.second);
			else if (e.second == null)
				e.second = secondProvider.findChild(e.first);

			// insert into proper queue
			if (e.firstStatus == 3 && e.secondStatus == 3) {
				// In one-way mode the first side wins. Marking the second side unchanged routes
				// the entry to an update from first to second.
				if (oneWay) {
					e.secondStatus = 1;
					toUpdate.add(e);
				}
				else {
					// Conflict ids are 0, 1, 2... in discovery order. They stay unique because
					// nothing is removed from the map until the resolver runs.
					conflicts.put(conflicts.size(), e);
				}
			}
			else if (e.firstStatus == 3 && e.secondStatus == 4) {
				if (oneWay) {
					// In one-way mode removeEntry removes the second entity for this 3/4 pair.
					toRemove.add(e);
				}
				else {
					conflicts.put(conflicts.size(), e);
				}
			}
			else if (e.firstStatus == 3 && e.secondStatus == 1) {
				toUpdate.add(e);
			}
			else if (e.firstStatus == 4 && e.secondStatus == 3) {
				if (oneWay) {
					e.secondStatus = 1;
					// The first side's deletion wins. removeEntry removes both entities.
					toRemove.add(e);
				}
				else {
					conflicts.put(conflicts.size(), e);
				}
			}
			else if ((e.firstStatus == 4 && e.secondStatus == 4) || (e.firstStatus == 4 && e.secondStatus == 1))
			{
				toRemove.add(e);
			}
			else if (e.firstStatus == 1 && e.secondStatus == 3) {
				toUpdate.add(e);
			}
			else if (e.firstStatus == 1 && e.secondStatus == 4) {
				toRemove.add(e);
			}
			else if (e.firstStatus == 1 && e.secondStatus == 1) {
				// pair is unchanged on both sides - ignore it
			}
			else {
				// Any unlisted combination, such as one involving 0 or 5, aborts the sync.
				throw new SyncStateException("invalid status combination " + e.first + ": " + e.firstStatus + "   " + e.second + ": " + e.secondStatus);
			}
		}
	}


	/**
	 * Synchronize first tree to second tree
	 * 
	 * @param resolver
	 *            Conflict resolver
	 * @param maxUpdates
	 *            The maximum number of updates, 0 or less means "unlimited"
	 * @return <code>true</code> if all entries were processed, <code>false</code> if the limit was reached
	 * @throws Exception
	 */
	public boolean sync(NodeVisitor resolver, int maxUpdates) throws Exception {

		Logger.verbose("org.dmfs.sync.Synchronator", "pairing entities");
		// Order matters: pair, classify, removals, updates, insertions, and conflicts last.
		pairEntities();

		Logger.verbose("org.dmfs.sync.Synchronator", "sorting " + pairs.size() + " pairs");
		classifyPairs();

		Logger.info("org.dmfs.sync.Synchronator", "r/u/n: " + toRemove.size() + "/" + toUpdate.size() + "/" + toInsert.size());

		// handle removals first
		for (SyncEntry e : toRemove) {
			removeEntry(e);
		}
		toRemove.clear();
		// The removal list is gone after this point, so each instance supports a single sync run.
		toRemove = null;

		boolean complete = false;

		// count all updates, if more than limit return to indicate the request to be repeated
		int updates = 0;

		// handle updates
		while (toUpdate.size() > 0) {
			// Returning here skips insertions and conflict resolution entirely. The false result
			// asks the caller to repeat the request.
			if (maxUpdates > 0 && updates >= maxUpdates) {
				return false;
			}

			updateBatch(takeBatch(toUpdate));
			// The counter grows by a whole batch, not by the entries actually taken. With
			// maxUpdates 30 and batch size 25, two batches (up to 50 entries) run before the limit
			// stops the loop.
			updates += batchSize;
		}

		// handle insertions
		while (true) {
			if (toInsert.size() <= 0) {
				complete = true;
				break;
			}
			if (maxUpdates > 0 && updates >= maxUpdates) {
				break;
			}

			insertBatch(takeBatch(toInsert));
			updates += batchSize;
		}

		// Conflicts are still offered to the resolver when the insertion loop stops at the limit,
		// but not when the update loop returned early.
		resolveConflicts(resolver);

		return complete;
	}


	private List<SyncEntry> takeBatch(List<SyncEntry> list) {
		if (list.size() > 0) {
			// The batch holds the first min(size, batchSize) entries. For example, 60 entries with
			// batch size 25 give batches of 25, 25 and 10. SyncEntry does not override equals, so
			// removeAll drops exactly these objects.
			ArrayList<SyncEntry> batch = new ArrayList<SyncEntry>(list.subList(0, list.size() <= batchSize ? list.size() : batchSize));
			list.removeAll(batch);
			return batch;
		}
		else {
			return new ArrayList<SyncEntry>();
		}
	}


	private void removeEntry(SyncEntry e) throws Exception {
		// The first side only reaches the removal below when it was not deleted, the mode is
		// one-way, and either reverse sync is on or the first entity was modified.
		if (e.firstStatus != 4 && oneWay && (reverseSync || e.firstStatus == 3)) {
			secondProvider.remove(e.second);

			if (e.first != null) {
				secondProvider.addChild(e.first);
			}
		}
		else if (e.firstStatus != 4 && oneWay) {
			// ignore these entries in one-way mode
			return;
		}
		else {
			firstProvider.remove(e.first);
			secondProvider.remove(e.second);
		}
	}


	private void pairEntities() throws Exception {

		for (CalendarSource node : firstProvider.getChildren()) {

			int status = node.getSyncState();
			SyncEntry connection = new SyncEntry(node, status, null, 0);

			String text = node.getSyncId();
			// Status 2 always means insert, even when a UID is set. An empty UID means insert
			// unless the node is deleted.
			if (status == 2 || (TextUtils.isEmpty(text) && status != 4)) {
				// new or without UID: insert
				toInsert.add(connection);
				continue;
			}

			if (status == 4 && TextUtils.isEmpty(text)) {
				// deleted without UID: remove
				toRemove.add(connection);
				continue;
			}

			// A later node with the same UID replaces the earlier entry, which is then dropped.
			pairs.put(text, connection);
		}

		for (CalendarSource node : secondProvider.getChildren()) {

			String text = node.getSyncId();
			int status = node.getSyncState();

			if ((status == 2) || (TextUtils.isEmpty(text) && status != 4)) {

				// In one-way non-reverse mode, changes on the second side never reach the first.
				if (oneWay && !reverseSync) {
					// ignore new nodes in one-way mode
				}
				else {
					toInsert.add(new SyncEntry(null, 0, node, 2));
				}
				continue;
			}

			if (status == 4 && TextUtils.isEmpty(text)) {

				if (oneWay && !reverseSync) {
					// ignore deleted nodes in one-way mode
				}
				else {
					toRemove.add(new SyncEntry(null, 0, node, 4));
				}
				continue;
			}

			// try to find the node with the same UID from the first provider
			SyncEntry conn = pairs.get(text);
			if (conn == null) {
				// A UID seen only on the second side. resolveSource fills in the first side later.
				pairs.put(text, new SyncEntry(null, 0, node, status));
			}
			else {

				// In one-way non-reverse mode, a pair unchanged on the first side needs no work.
				if (conn.firstStatus == 1 && (conn.secondStatus == 1 || (oneWay && !reverseSync))) {
					// nothing to do for this pair
					pairs.remove(text);
					continue;
				}
				else {
					conn.second = node;
					// in one-way mode, treat the second node as unchanged unless it was deleted
					if (oneWay && !reverseSync && (status != 4)) {
						// Forcing status 1 makes the first side win every one-way comparison
						// except a deletion.
						status = 1;
					}
					conn.secondStatus = status;
				}
			}
		}
	}

}
