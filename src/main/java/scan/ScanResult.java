/*
 * Bundles the three results of a scan as public final fields. The constructor keeps the given
 * collections themselves, not copies, so whoever holds them can still change their contents.
 */
package scan;

import match.MatchTarget;
import match.Matcher;
import tagrange.TagRange;

import java.util.List;
import java.util.Map;

/**
 * The index a {@link ScanEngine} builds: the tag ranges in stream order, the target of each matcher and the ranges of each target.
 */
public class ScanResult
{
	public final List<TagRange>							tagRanges;
	public final Map<Matcher<?>, MatchTarget<?>>		matcher2target;
	public final Map<MatchTarget<?>, List<TagRange>>	matchIndex;


	public ScanResult(List<TagRange> pTagRanges, Map<Matcher<?>, MatchTarget<?>> pMatcher2target, Map<MatchTarget<?>, List<TagRange>> pMatchIndex)
	{
		tagRanges = pTagRanges;
		matcher2target = pMatcher2target;
		matchIndex = pMatchIndex;
	}
}
