package app.stream.filter;

import java.io.UnsupportedEncodingException;

/**
 * A filter that searches for a specific pattern of bytes in an incoming data stream, ignoring case. When the pattern is found,
 * {@link #accept(byte)} returns {@code true} and {@link #getOutput()} returns the matched bytes.
 * <p>
 * If a stop byte is given, the pattern is only matched directly after that byte.
 * <p>
 * If <i>emitPattern</i> is set to {@code true}, {@link #emitTo(ChainFilter)} sends the matched bytes to the given filter.
 * <p>
 * The class is implemented using the KMP algorithm on the UTF-8 bytes of the pattern.
 */
public class PatternMatchFilter extends ChainFilter
{
    /**
     * Upper- and lower-case UTF-8 forms of the pattern. A byte matches position i if it equals
     * either one.
     */
    private final byte[]    upperBytes;
    private final byte[]    lowerBytes;
    private final int[]     failure;
    /**
     * null lets a match start anywhere. Otherwise matching is armed only by this byte.
     */
    private final Integer   stopByte;
    private final byte[]    matchedBytes;
    private int             matchPos     = 0;
    private boolean         matching     = true;
    /**
     * Stays null unless the four-argument constructor sets it; reset() then falls back to the
     * stop-byte rule.
     */
    private Boolean         initialMatching = null;
    private boolean         emitPattern  = false;


    /**
     * Creates a new {@link PatternMatchFilter} with a given background {@link FilterChain}.
     * 
     * @param pattern
     *            The pattern to match.
     * @param chain
     *            The chain to pass a match to.
     * @throws UnsupportedEncodingException
     */
    public PatternMatchFilter(String pattern, FilterChain chain) throws UnsupportedEncodingException

    {
        this(pattern, chain, null);
    }


    /**
     * Creates a new {@link PatternMatchFilter} with a given background {@link FilterChain}.
     * 
     * @param pattern
     *            The pattern to match.
     * @param chain
     *            The chain to pass a match to.
     * @param stopByte
     *            An optional byte directly after which the pattern must start, may be {@code null}.
     * @throws UnsupportedEncodingException
     */
    public PatternMatchFilter(String pattern, FilterChain chain, Integer stopByte) throws UnsupportedEncodingException

    {
        super(chain);
        upperBytes = pattern.toUpperCase().getBytes("UTF-8");
        lowerBytes = pattern.toLowerCase().getBytes("UTF-8");
        failure    = buildFailure();
        matchedBytes = new byte[upperBytes.length];
        this.stopByte = stopByte;
        // Without a stop byte, matching is active from the start. With one, it waits for that
        // byte.
        this.matching = stopByte == null;
    }


    /**
     * Creates a new {@link PatternMatchFilter} with a given background {@link FilterChain}.
     * 
     * @param pattern
     *            The pattern to match.
     * @param chain
     *            The chain to pass a match to.
     * @param stopByte
     *            An optional byte directly after which the pattern must start, may be {@code null}.
     * @param initialMatching
     *            Whether matching is active from the start and after each reset.
     * @throws UnsupportedEncodingException
     */
    public PatternMatchFilter(String pattern, FilterChain chain, Integer stopByte, boolean initialMatching) throws UnsupportedEncodingException

    {
        this(pattern, chain, stopByte);
        this.initialMatching = initialMatching;
    	// Replaces the stop-byte rule set by the delegated constructor.
    	this.matching = initialMatching;
    }


    /**
     * Each entry extends the previous one by one when byte i equals the byte after it, and
     * otherwise drops to -1. Example: ABAB gives -1,-1,0,1.
     */
    private int[] buildFailure()
    {
        byte[] upper = upperBytes;
        byte[] lower = lowerBytes;
        int[] result = new int[upper.length];
        // The pattern must be non-empty; an empty one makes this index out of range.
        result[0] = -1;
        int j = -1;

        for (int i = 1; i < result.length; ++i)
        {
            byte last = upper[++j];
            if (upper[i] == last || lower[i] == last)
                result[i] = j;
            else
                result[i] = j = -1;
        }
        return result;
    }


    @Override
    protected void finish()
    {
        // Nothing to do.
    }


    @Override
    public void emitTo(ChainFilter next) throws FilterException
    {
        // Sends nothing unless setEmitPattern(true) was called.
        if (emitPattern)
            for (int i = 0; i < matchedBytes.length; ++i)
                next.accept(matchedBytes[i]);
    }


    @Override
    protected boolean accept(byte target)
    {
        int i = matchPos;
        byte[] upper;
        byte[] lower;

        // upper is assigned whenever this branch is taken, and the match path reads only upper.
        if (matching && ((upper = upperBytes)[i] == target || (lower = lowerBytes)[i] == target))
        {
            // Stores the byte as received, so getOutput() keeps the input's case.
            matchedBytes[i] = target;
            if (++i == upper.length)
            {
                // Restarting at 0 means a new match cannot overlap the one just found.
                matchPos = 0;
                setEnabled(true);
                return true;
            }

            matchPos = i;
            setEnabled(false);
            return false;
        }

        if(stopByte == null)
        {
	        upper = upperBytes;
	        lower = lowerBytes;
	        // Fall back along the failure table until the pattern can be extended.
	        while (i > 0)
	        {
	            // Example with ABAB: a mismatch after ABA (i=3) gives failure[2]+1 = 1, so the B
	            // position is retried.
	            i = failure[i - 1] + 1;
	            if (upper[i] == target || lower[i] == target)
	            {
	                i++;
	                break;
	            }
	        }
        } else {
        	// A failed byte restarts at position 0. Matching is re-armed only if that byte is the
        	// stop byte itself.
        	matching = target == stopByte;
        	i = 0;
        }

        matchPos = i;
        setEnabled(false);
        return false;
    }


    /**
     * @param emitPattern
     *            Whether to emit the pattern when hit.
     */
    public void setEmitPattern(boolean emitPattern)
    {
        this.emitPattern = emitPattern;
    }


    /**
     * Returns a byte array with same length as the pattern matched by this filter.
     * 
     * @return The last matched data.
     */
    @Override
    public byte[] getOutput()
    {
        byte[] result = new byte[matchedBytes.length];
        // Returns a copy, so callers cannot change the stored match.
        System.arraycopy(matchedBytes, 0, result, 0, matchedBytes.length);
        return result;
    }


    @Override
    public void reset()
    {
        super.reset();
        matchPos = 0;
        // An explicit initialMatching wins. Otherwise matching is active only when there is no
        // stop byte.
        if (initialMatching != null)
        	matching = initialMatching;
        else if (stopByte == null)
        	matching = true;
        else 
        	matching = false;
    }
}
