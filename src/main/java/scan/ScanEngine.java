package scan;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import app.stream.filter.FilterException;
import app.stream.filter.StreamPump;
import match.MatchTarget;
import match.Matcher;
import match.Scanner;
import tagrange.TagRange;
import tagrange.TagRangeDescriptor;
import tagrange.TagRangeScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes each chain filter's output to the matching phase. A filter in activeScanners belongs to a
 * value scanner, and a filter only in scanners belongs to a tag range scanner. Any other filter is
 * rejected.
 */
public class ScanEngine implements FilterChain
{

	private final Map<ChainFilter, TagRangeScanner>		scanners;
	private final Map<ChainFilter, Scanner<?>>			activeScanners;
	private final Map<Scanner<?>, MatchTarget<?>>		scanner2Target;

	private final Map<Matcher<?>, MatchTarget<?>>		matcher2target;

	private List<Scanner<?>>							pending;
	private final Set<Scanner<?>>						pendingSet;

	private final List<TagRange>						tagRanges;
	private final Map<MatchTarget<?>, List<TagRange>>	target2tagRanges;

	private final Set<TagRangeScanner>					scannerSet;
	private final Set<TagRangeDescriptor>				descriptors;

	private TagRange									currentRange;

	private final StreamPump							reader;


	/**
	 * Initialize the scan engine with a input stream.
	 * 
	 * @param pInput
	 *            The {@link InputStream} to scan.
	 */
	public ScanEngine(InputStream pInput)
	{
		reader = new StreamPump(pInput);
		descriptors = new HashSet<TagRangeDescriptor>();
		scanners = new HashMap<ChainFilter, TagRangeScanner>();
		activeScanners = new HashMap<ChainFilter, Scanner<?>>();

		tagRanges = new ArrayList<TagRange>();
		scannerSet = new HashSet<TagRangeScanner>();
		scanner2Target = new HashMap<Scanner<?>, MatchTarget<?>>();
		pendingSet = new HashSet<Scanner<?>>();
		target2tagRanges = new HashMap<MatchTarget<?>, List<TagRange>>();
		matcher2target = new HashMap<Matcher<?>, MatchTarget<?>>();
	}


	/**
	 * Add all scanners to the engine.
	 * 
	 * @throws FilterException
	 */
	private void scanAll() throws FilterException
	{
		// With a null upstream, scanners.get(null) finds nothing, so no tag range scanner
		// advances. Each is attached at its current filter and reset.
		scanFrom(null);
	}


	/**
	 * Creates one value scanner per descriptor key and attaches its next filter to the reader and,
	 * when given, below pCurrent. pendingSet is cleared first so it holds only this round's
	 * scanners.
	 */
	private void addScanners(TagRangeScanner pScanner, ChainFilter pCurrent) throws FilterException
	{
		pendingSet.clear();
		Set<Scanner<?>> scanners = new HashSet<Scanner<?>>();

		Set<Matcher<?>> keys = pScanner.getDescriptor().getKeys();

		for (Matcher<?> k : keys)
		{
			scanners.add(k.createScanner(this));
		}
		for (Scanner<?> scanner : scanners)
		{
			ChainFilter next = scanner.getNextScanner();

			if (pCurrent != null)
			{
				pCurrent.emitTo(next);
			}
			reader.addSink(next);
			activeScanners.put(next, scanner);
			pendingSet.add(scanner);
		}
	}


	/**
	 * Add all scanners to the engine following (emitting to) the given {@link ChainFilter}.
	 * 
	 * @param pCurrent
	 *            The {@link ChainFilter} that is upstream to the added scanners.
	 * @throws FilterException 
	 */
	private void scanFrom(ChainFilter pCurrent) throws FilterException
	{
		// Only the scanner owning pCurrent advances, and all others restart at their current
		// filter. The first owner registered for a filter is kept.
		TagRangeScanner current = scanners.get(pCurrent);
		for (TagRangeScanner s : scannerSet)
		{
			ChainFilter next;
			boolean advance = s == current;

			if (advance)
			{
				next = s.advanceScanner();
			}
			else
			{
				next = s.getCurrentScanner();
			}

			reader.addSink(next);
			if (!scanners.containsKey(next))
			{
				scanners.put(next, s);
			}
			if (pCurrent != null)
			{
				pCurrent.emitTo(next);
			}
			if (!advance)
			{
				s.reset();
			}
		}
	}


	/**
	 * Must run before scanAll, which attaches only what is in scannerSet.
	 */
	private void collectScanners()
	{
		for (TagRangeDescriptor desc : descriptors)
		{
			scannerSet.add(desc.createScanner());
		}
	}


	private void scanKnown(ChainFilter pCurrent) throws FilterException
	{
		// Never null here, since onOutput calls this only for filters in activeScanners.
		final Scanner<?> scanner = activeScanners.get(pCurrent);

		Matcher<?> matcher = scanner.getMatcher();
		// A target is created once per scanner and is also recorded by matcher for the
		// ScanResult.
		MatchTarget target = scanner2Target.get(scanner);
		if (target == null)
		{
			target = matcher.getTarget();

			scanner2Target.put(scanner, target);
			matcher2target.put(matcher, target);
		}

		boolean match = matcher.matches(target, scanner, pCurrent, reader.getPosition());

		if (!match)
		{
			removeScanner(scanner);
		}
		else
		{
			// getNextScanner may advance the scanner's state, as PrefixScanner does, so it is
			// called once per match.
			ChainFilter next = scanner.getNextScanner();

			if (!activeScanners.containsKey(next))
			{
				if (pCurrent != next)
				{
					// if this one is emitting and the current filter to its successor not yet, do it now
					activeScanners.put(next, scanner);
					// The handoff detaches and resets pCurrent, so later output for this scanner
					// comes only from its successor.
					pCurrent.emitTo(next);

					reader.addSink(next);

					pCurrent.reset();
					reader.removeSink(pCurrent);

					activeScanners.remove(pCurrent);
				}
			}
		}

		if (this.pending != null && !this.pending.isEmpty())
		{
			// The scanner looked up above: a mismatch or a handoff has already removed pCurrent's
			// own entry.
			if (this.pending.size() == 1)
			{
				this.pending = null;
			}
			else
			{
				// List.remove drops only the first occurrence. A scanner that re-added itself is
				// scanned again and kept.
				this.pending.remove(scanner);
				if (this.pending.contains(scanner))
				{
					scanner.scan(scanner2Target.get(scanner), reader.getPosition(), this);
					return;
				}
			}
			removeScanner(scanner);
		}
	}


	/**
	 * Scan an unknown component.
	 * 
	 * @param pCurrent
	 *            The {@link ChainFilter} that activated this scan action.
	 * @throws FilterException 
	 */
	private void scanUnknown(ChainFilter pCurrent) throws FilterException
	{
		TagRangeScanner current = scanners.get(pCurrent);

		TagRangeDescriptor desc = current.getDescriptor();

		// One range is built across calls and reset to null only when it completes.
		if (this.currentRange == null)
		{
			this.currentRange = desc.createRange();
		}

		int position = reader.getPosition();

		// feed the matcher
		boolean stop = desc.handleMatch(currentRange, current, pCurrent, position);

		// handleMatch returns false on a full match and true while scanning continues.
		if (!stop)
		{
			// was full match
			reader.removeSink(pCurrent);

			this.tagRanges.add(currentRange);

			// A copy, so doScan can append to pending while pendingSet is iterated.
			this.pending = new ArrayList<Scanner<?>>(pendingSet);

			for (Scanner<?> s : pendingSet)
			{
				s.scan(scanner2Target.get(s), position, this);
			}

			// add the target to all successor matches
			for (MatchTarget<?> key : scanner2Target.values())
			{
				// Every target recorded so far is linked to this range, including those left from
				// earlier ranges.
				currentRange.addKey(key);

				if (target2tagRanges.get(key) == null)
				{
					target2tagRanges.put(key, new ArrayList<TagRange>());
				}
				target2tagRanges.get(key).add(currentRange);
			}

			// Cleared before scanFrom so the next range starts with a new TagRange.
			this.currentRange = null;
			scanFrom(pCurrent);
		}
		else
		{
			// continue with decoupled scanner
			reader.clearSinks();
			// Only this tag range scanner's next filter and its fresh value scanners stay
			// attached.
			scanner2Target.clear();
			this.pending = null;

			ChainFilter next = current.advanceScanner();

			if (!scanners.containsKey(next))
			{
				scanners.put(next, current);
			}

			reader.addSink(next);

			addScanners(current, pCurrent);
		}
	}


	/**
	 * Add a {@link TagRangeDescriptor} to this {@link ScanEngine}
	 * 
	 * @param pDescriptor
	 *            The {@link TagRangeDescriptor} to add.
	 */
	public ScanEngine addMatcher(TagRangeDescriptor pDescriptor)
	{
		descriptors.add(pDescriptor);
		return this;
	}


	@Override
	public void onOutput(ChainFilter pSource)
	{
		// Empty output is ignored.
		if (pSource.getOutput().length == 0)
		{
			return;
		}

		if (activeScanners.get(pSource) != null)
		{
			// the filter scanner is already known
			try
			{
				scanKnown(pSource);
			}
			catch (Exception e)
			{
				// Any exception from scanKnown is printed and scanning goes on.
				e.printStackTrace();
			}
		}
		else
		{
			// the filter scanner is unknown
			if (scanners.get(pSource) == null)
			{
				throw new IllegalArgumentException("Unknown scanner: " + pSource);
			}
			try
			{
				scanUnknown(pSource);
			}
			catch (FilterException e)
			{
				// pass on without declaring it
				ScanEngine.<RuntimeException> throwUnchecked(e);
			}
		}
	}


	/**
	 * Removes every filter mapped to the scanner, compared by identity.
	 */
	public void removeScanner(Scanner<?> pScanner)
	{
		for (Iterator<Map.Entry<ChainFilter, Scanner<?>>> i = activeScanners.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<ChainFilter, Scanner<?>> entry = i.next();
			if (pScanner == entry.getValue())
			{
				reader.removeSink(entry.getKey());
				i.remove();
			}
		}
		pendingSet.remove(pScanner);
	}


	/**
	 * Returns the live list or null, and scanners append to it directly.
	 */
	public List<Scanner<?>> getPending()
	{
		return pending;
	}


	/**
	 * pump drives every onOutput callback, so the scanners must be collected and attached first.
	 */
	public ScanResult build() throws FilterException, IOException
	{
		collectScanners();
		scanAll();
		reader.pump();
		return new ScanResult(tagRanges, matcher2target, target2tagRanges);
	}


	/**
	 * The cast to E is erased, which lets a checked exception be thrown without being declared.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void throwUnchecked(Throwable pThrowable) throws E
	{
		throw (E) pThrowable;
	}
}
