package app.stream.filter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A byte buffer that stores its data in chunks of a fixed size. Bytes can be appended, read by index, and the entire contents
 * may be retrieved via {@link #toString()} or {@link #toByteArray}.
 */
public final class ChunkedBuffer
{
    /**
     * Chunks in append order. Every chunk except the last is full, which size() and byteAt() rely
     * on.
     */
    private final List<byte[]> chunks = new LinkedList<byte[]>();
    private final int          chunkSize;
    private byte[]             current;
    private int                position = 0;


    /**
     * Creates a new {@link ChunkedBuffer} with the specified chunk size.
     * 
     * @param size
     *            The size of internal chunks.
     */
    public ChunkedBuffer(int size)
    {
        if (size <= 0)
            throw new IllegalArgumentException("capacity must be greater than 0 (" + size + " <= 0)");

        chunkSize = size;
        startChunk();
    }


    /**
     * Adds an empty chunk and makes it the write target; position counts the bytes written into
     * it.
     */
    private void startChunk()
    {
        current = new byte[chunkSize];
        chunks.add(current);
        position = 0;
    }


    public byte byteAt(int relPos)
    {
        if (relPos < 0 || relPos >= size())
            throw new IndexOutOfBoundsException();

        // Example: with chunkSize 160, relPos 350 is in chunk 2 at offset 30.
        int chunkIndex = relPos / chunkSize;
        return chunks.get(chunkIndex)[relPos - chunkSize * chunkIndex];
    }


    public ChunkedBuffer append(byte b)
    {
        // A new chunk starts only when a byte arrives, so a full last chunk is never followed by
        // an empty one.
        if (position == chunkSize)
            startChunk();

        current[position++] = b;
        return this;
    }


    /**
     * Reset the buffer so it can be filled again.
     */
    public void reset()
    {
        /*
         * Keep only the first chunk and reuse it.
         */
        current = chunks.get(0);
        // Dropping the other chunks keeps every chunk except the last one full.
        chunks.clear();
        chunks.add(current);
        position = 0;
    }


    /**
     * @return The current size of the buffer.
     */
    public int size()
    {
        // Example: three chunks of 160 with position 10 give 2*160+10 = 330.
        return (chunks.size() - 1) * chunkSize + position;
    }


    /**
     * @return The buffer contents as byte array.
     */
    public byte[] toByteArray()
    {
        byte[] data = new byte[size()];
        Iterator<byte[]> iterator = chunks.iterator();
        int pos = 0;

        while (iterator.hasNext())
        {
            byte[] next = iterator.next();
            // Only the last chunk is partly filled, so only position bytes are copied from it.
            System.arraycopy(next, 0, data, pos, iterator.hasNext() ? chunkSize : position);
            pos += chunkSize;
        }
        return data;
    }


    @Override
    public String toString()
    {
        // With a single chunk the text is decoded directly from it, without building a copy first.
        if (chunks.size() == 1)
            return new String(current, 0, position);

        return new String(toByteArray());
    }
}
