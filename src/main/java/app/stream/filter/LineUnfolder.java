package app.stream.filter;

import java.io.UnsupportedEncodingException;

/**
 * A filter that unfolds folded text lines. A line feed followed by a tab or space continues the logical line; any other byte
 * after a line feed completes it.
 * <p>
 * {@link #getOutput()} returns the raw bytes, whereas {@link #getText()} returns the unfolded text without line breaks.
 */
public final class LineUnfolder extends ChainFilter
{
    private boolean            afterNewline = false;
    private ChunkedBuffer      rawBuffer;
    private ChunkedBuffer      unfoldedBuffer;
    private final String       charsetName;


    /**
     * Creates a new {@link LineUnfolder} behaving like {@link LineUnfolder#LineUnfolder(FilterChain, String, int)} using a
     * chunk size of 160.
     * 
     * @see ChainFilter#ChainFilter(FilterChain)
     */
    public LineUnfolder(FilterChain chain)
    {
        // A null charset makes getText() decode with the platform default charset.
        this(chain, null, 160);
    }


    /**
     * Creates a new {@link LineUnfolder} which creates an output string using the given character set name.
     * 
     * @see ChainFilter#ChainFilter(FilterChain)
     * @param charsetName
     *            An optional character set name, may be {@code null}.
     * @param chunkSize
     *            The chunk size of the internal buffers.
     */
    public LineUnfolder(FilterChain chain, String charsetName, int chunkSize)
    {
        super(chain);
        this.rawBuffer = new ChunkedBuffer(chunkSize);
        this.unfoldedBuffer = new ChunkedBuffer(chunkSize);
        this.charsetName = charsetName;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() throws FilterException
    {
        // At end of stream the pending line is complete, so it is marked for forwarding.
        setEnabled(true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void emitTo(ChainFilter next) throws FilterException
    {
        // Only the last raw byte is passed on. After a completed line, that is the first byte of
        // the following line.
        int size = rawBuffer.size();
        if (size > 0)
            next.accept(rawBuffer.byteAt(size - 1));
    }


    /* (non-Javadoc)
     * @see app.stream.filter.ByteSink#accept(byte) */
    @Override
    protected boolean accept(byte b)
    {
        // Every byte goes into the raw buffer, including line breaks and folding whitespace.
        rawBuffer.append(b);

        if (afterNewline)
        {
            afterNewline = false;
            // A tab or space after a line feed is a fold. Neither it nor the line feed reaches the
            // unfolded text.
            if (b == '\t' || b == ' ')
            {
                /* Continued line. Skip char, but don't set newline flag again. */
                setEnabled(false);
                return false;
            }
            /* Otherwise the logical line is complete. */
            setEnabled(true);
            // The byte that ends the line is kept out of unfoldedBuffer; reset() feeds it in again
            // as the start of the next line.
            return true;
        }

        if (b == '\n')
        {
            afterNewline = true;
            setEnabled(false);
            return false;
        }
        afterNewline = false;

        // Carriage returns are dropped so that CRLF and LF line endings unfold the same way.
        if (b != '\r')
            unfoldedBuffer.append(b);

        setEnabled(false);
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getOutput()
    {
        return rawBuffer.toByteArray();
    }


    /*
     * (non-Javadoc)
     * 
     * @see app.stream.filter.ChainFilter#reset()
     */
    @Override
    public void reset()
    {
        /*
         * When the filter was enabled, the last byte already belongs to the next line, so it is fed in again after the buffers
         * were reset.
         */
        int lastByte = isEnabled() && rawBuffer.size() > 0 ? rawBuffer.byteAt(rawBuffer.size() - 1) : Integer.MAX_VALUE;

        // super.reset() clears the enabled flag, so the byte to replay must be captured before
        // this call.
        super.reset();
        rawBuffer.reset();
        unfoldedBuffer.reset();
        afterNewline = false;

        // MAX_VALUE marks that nothing is replayed, since any byte cast to int lies in -128..127.
        // The replay runs on the cleared state, so the byte starts a new line.
        if (lastByte < Integer.MAX_VALUE)
            accept((byte) lastByte);
    }


    /**
     * @return The unfolded text. Note that this version is lacking line break characters, whereas {@link #getOutput()}
     *         includes them.
     * @throws UnsupportedEncodingException
     */
    public String getText() throws UnsupportedEncodingException
    {
        return (charsetName == null) ? new String(unfoldedBuffer.toByteArray()) : new String(unfoldedBuffer.toByteArray(),
            charsetName);
    }
}
