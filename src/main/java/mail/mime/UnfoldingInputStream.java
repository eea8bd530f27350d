/*
 * Filters a byte stream so that folded lines come out joined, dropping each line break that is
 * followed by one space or tab together with that whitespace byte. Blocks are read into buffer,
 * and read copies them into the caller's array while a small state machine tracks CR, CR LF or a
 * bare LF just written; a fold is taken back by moving the write index backwards. When the
 * caller's array fills just after a break, read peeks at the next bytes, reading a block ahead
 * into pendingBuffer if needed, and fillBuffer later adopts that block. position and limit carry
 * unread bytes between calls.
 */
package mail.mime;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that unfolds folded lines: a line break followed by a space or a tab
 * is removed together with that whitespace.
 * A line break is <code>\r\n</code>; if enabled, a bare <code>\n</code> is one as well.
 */
public class UnfoldingInputStream
    extends
        FilterInputStream
{
    private static final byte HTAB = 9;
    private static final byte LF_BYTE = 10;
    private static final byte CR_BYTE = 13;
    private static final byte SPACE = 32;

    /**
     * The buffered data of the data source, and data read ahead past the end of it.
     */
    private byte[] buffer, pendingBuffer;

    /**
     * Number of bytes in the {@link #pendingBuffer}.
     */
    private int pendingLength;

    /**
     * Index of the next byte in the {@link #buffer} to read.
     */
    private int position;

    /**
     * Number of bytes in the {@link #buffer}.
     */
    private int limit;

    /**
     * Size of both the buffers.
     */
    private final int bufferSize;

    /**
     * Whether a bare LF, without a preceding CR, also counts as a line break.
     */
    private final boolean bareLfAllowed;

    /**
     * Constructs an input stream with a buffer of 8192 bytes where only CR LF counts as a line break.
     *
     * @param inputStream    The stream to read.
     */
    public UnfoldingInputStream(InputStream inputStream)
    {
        this(inputStream, 8192, false);
    }

    /**
     * Constructs an input stream with a buffer of requested size.
     *
     * @param inputStream    The stream to read.
     * @param bufferLength    The length of the buffer.
     * @param allowBareLf  Whether a bare LF also counts as a line break.
     */
    public UnfoldingInputStream(InputStream inputStream, int bufferLength, boolean allowBareLf)
    {
        super(inputStream);

        // This is also the size of every read-ahead array, since fillBuffer swaps it in as the
        // buffer.
        this.bufferSize = bufferLength;

        this.position = 0;
        this.limit = 0;
        this.pendingBuffer = null;
        // bufferLength must be at least 1: with 0, fillBuffer reads no bytes and read reports the
        // end of the stream at once.
        this.buffer = new byte[bufferLength];

        this.bareLfAllowed = allowBareLf;
    }

    /**
     * Refills the {@link #buffer}, taking the pending buffer if one is held and otherwise
     * reading from the underlying stream.
     *
     * @return the number of bytes now in the buffer, or -1 at the end of the stream.
     *
     * @throws IOException when something goes wrong with reading input.
     */
    private final int fillBuffer()
        throws IOException
    {
        int bytesRead;

        // Reset before either branch, so the new block is read from index 0; read calls this only
        // once the current block is used up, so nothing unread is lost.
        position = 0;

        if (null == pendingBuffer)
        {
            // The stream may return fewer bytes than asked for, or 0; only -1 marks its end.
            bytesRead = in.read(buffer, 0, bufferSize);
        }
        else
        {
            // The pending array replaces the buffer. Both have bufferSize bytes, so later reads
            // into it fit.
            buffer = pendingBuffer;
            pendingBuffer = null;
            // A held pending buffer always has at least one byte, because read keeps it only when
            // the read-ahead returned data.
            bytesRead = pendingLength;
        }

        // At the end of the stream limit becomes -1, so the next call finds the buffer used up and
        // asks the stream again.
        return limit = bytesRead;
    }

    @Override
    public int read()
        throws IOException
    {
        byte[] mem  = { 0 };

        int read    = read(mem, 0, 1);

        // Masking keeps byte 0xFF apart from the -1 that marks the end.
        return (1 == read)? (mem[0] & 0xFF): -1;
    }

    /**
     * Reads bytes, dropping every line break that is followed by a space or a tab
     * together with that whitespace.
     */
    @Override
    public int read(final byte[] b, final int off, final int len)
        throws IOException
    {
        final boolean usesBareLf = this.bareLfAllowed;
        // These locals mirror position and limit; the field position is changed only by
        // fillBuffer, by the read-ahead and just before returning.
        int srcStart    = position;
        int srcEnd      = limit;
        int num;

        if (srcStart >= srcEnd)
        {
            // At the end of the stream num is -1, so the loops are skipped and the call returns
            // -1.
            num = fillBuffer();
            srcStart = position;
            srcEnd = num;
        }
        else
        {
            num = srcEnd - srcStart;
        }

        byte[] src = buffer;
        // Writes go from b[off] up to b[max - 1].
        final int max = off + len;
        int destStart = off;

        // The state lives only within one call. A pending break at a full destination is resolved
        // below rather than carried into the next call, so the fold is still removed with len 1.
        // Each restart of this loop follows a removed fold and begins with no pending break.
        mainLoop:
        while (true)
        {
            // 0: inside a line, 1: after CR, 2: after CR LF, 3: after a bare LF.
            int state = 0;

            // num is the byte count of the current block; a refill at the end of the stream makes
            // it -1, which ends this loop.
            while (num > 0)
            {
                while (destStart < max && srcStart < srcEnd)
                {
                    int nextSrc = srcStart + 1;
                    byte ch = src[srcStart];
                    int nextDest = destStart + 1;
                    // Every byte is stored before the state is examined, so a fold is removed by
                    // moving the write index back over bytes already written; the bytes that
                    // follow overwrite them.
                    b[destStart] = ch;

                    switch (state)
                    {
                    case 0:
                        if (ch == LF_BYTE)
                        {
                            // Without bare LF breaks, a lone LF is ordinary data.
                            state = usesBareLf ? 3 : 0;
                        }
                        else if (ch == CR_BYTE)
                        {
                            state = 1;
                        }
                        break;
                    case 1:
                        if (ch == LF_BYTE)
                        {
                            state = 2;
                        }
                        else if (ch != CR_BYTE)
                        {
                            state = 0;
                        }
                        else
                        {
                            // Another CR may still begin a CR LF.
                            state = 1;
                        }
                        break;
                    case 2:
                        // For "A\r\n B" this call wrote A, CR, LF and the space at 0 to 3.
                        // nextDest becomes 4 - 3 = 1, so B overwrites the CR, giving "AB".
                        if (ch == HTAB || ch == SPACE)
                        {
                            // Drop CR, LF and the whitespace.
                            nextDest -= 3;
                            // Returning to state 0 means only the first whitespace byte is
                            // removed: "A\r\n  B" becomes "A B".
                            state = 0;
                        }
                        else if (ch == LF_BYTE)
                        {
                            state = usesBareLf ? 3 : 0;
                        }
                        else if (ch == CR_BYTE)
                        {
                            state = 1;
                        }
                        else
                        {
                            state = 0;
                        }
                        break;
                    case 3:
                        // With bare LFs allowed, "A\n B" puts A, LF and the space at 0 to 2, and
                        // nextDest becomes 3 - 2 = 1.
                        if (ch == HTAB || ch == SPACE)
                        {
                            // Drop LF and the whitespace.
                            nextDest -= 2;
                            state = 0;
                        }
                        else if (ch == LF_BYTE)
                        {
                            state = 3;
                        }
                        else if (ch == CR_BYTE)
                        {
                            state = 1;
                        }
                        else
                        {
                            state = 0;
                        }
                        break;
                    }

                    destStart = nextDest;
                    srcStart = nextSrc;
                }

                // Source used up before the destination is full: refill and go on.
                if (destStart < max)
                {
                    // The state is kept across the refill, so a break split between two buffers is
                    // still recognised.
                    srcEnd = fillBuffer();
                    // fillBuffer has reset position to 0, so copying resumes at the start of the
                    // new block while the bytes already in b stay.
                    src = buffer;
                    srcStart = position;
                    num = srcEnd;
                    continue;
                }

                // Destination full while a line break is pending: look at the next byte
                // to see whether the break is a fold.
                if (state != 0)
                {
                    // Without this peek a break at the end of b would be returned before its
                    // whitespace was seen, and since state does not outlive the call the fold
                    // could not be removed later.
                    if (srcStart >= srcEnd)
                    {
                        num = fillBuffer();
                        srcStart = position;
                        if (num <= 0)
                        {
                            // End of stream: the break already written stays in the output.
                            break;
                        }
                        src = buffer;
                        srcEnd = num;
                    }

                    // The byte is only examined here; srcStart moves on only when a fold is taken.
                    byte ch = src[srcStart];

                    // State 3 is only entered when bare LFs count, so this branch handles a lone
                    // CR. It is a fold only if the next bytes are LF and then a space or tab.
                    if (state != 2 && (!usesBareLf || state != 3))
                    {
                        // With len 2 and input "A\r\n B", A and CR fill b in state 1; ch is the LF
                        // and a space follows, so srcStart skips LF and space, destStart drops
                        // back to 1 and the restarted loop writes B, returning "AB".
                        if (ch == LF_BYTE)
                        {
                            int nextSrc = srcStart + 1;
                            // The byte after the LF is still in this buffer.
                            if (nextSrc < limit)
                            {
                                byte following = src[nextSrc];
                                if (following != HTAB && following != SPACE)
                                {
                                    // Not a fold: the CR stays in b, and the LF, left at srcStart,
                                    // begins the next call.
                                    break;
                                }
                                // Drop the CR already written, skip LF and the whitespace.
                                srcStart += 2;
                                destStart--;
                                continue mainLoop;
                            }

                            // The LF is the last byte in the buffer: read ahead.
                            pendingBuffer = new byte[bufferSize];
                            num = in.read(pendingBuffer, 0, bufferSize);
                            pendingLength = num;
                            if (num < 1)
                            {
                                // Nothing more to read: the LF stays at the saved position and is
                                // delivered by the next call.
                                pendingBuffer = null;
                                break;
                            }
                            src = pendingBuffer;
                            byte following = src[0];
                            if (following != HTAB && following != SPACE)
                            {
                                // Not a fold: pendingBuffer stays held and position keeps pointing
                                // at the old buffer's LF, so the next calls return that LF first
                                // and then the read-ahead through fillBuffer, and no byte is lost
                                // or reordered.
                                break;
                            }
                            // The read-ahead becomes the buffer. Starting at 1 skips the
                            // whitespace and leaves the old buffer's final LF behind, and the CR
                            // already written is taken back below.
                            buffer = src;
                            pendingBuffer = null;
                            limit = num;
                            position = 1;
                            destStart--;
                            srcEnd = num;
                            srcStart = 1;
                            continue mainLoop;
                        }
                        break;
                    }

                    // ch is the first byte after CR LF or a bare LF, and only a space or tab makes
                    // the break a fold.
                    if (ch != HTAB && ch != SPACE)
                    {
                        break;
                    }
                    srcStart++;
                    // After CR LF, two written bytes are taken back; after a bare LF, only the LF.
                    destStart -= (state == 2) ? 2 : 1;
                    // The places freed in b are filled again by the restarted loop.
                    continue mainLoop;
                }

                // End reading
                break;
            }

            // Bytes from here on are returned by the next call.
            this.position = srcStart;

            // See if we've moved anything
            int bytesRead = destStart - off;

            // A call that copied nothing reports the end of the stream.
            return (bytesRead == 0)? -1: bytesRead;
        }
    }
}
