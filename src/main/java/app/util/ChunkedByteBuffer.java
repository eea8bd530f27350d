package app.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A ByteBuffer-like class with dynamic size.
 * </p>
 * <p>
 * Write operations add new elements at the end of the buffer. If the data exceeds the current size then the size grows as
 * necessary.
 * </p>
 * 
 */
public final class ChunkedByteBuffer
{
    /**
     * A list of chunks. Each chunk has the same size.
     */
    private final List<byte[]> chunks = new LinkedList<byte[]>();

    /**
     * Fill level of currentChunk, always from 0 to chunkSize. Every earlier chunk is full.
     */
    private int position = 0;

    /**
     * The current chunk to put the data into.
     */
    private byte[] currentChunk;

    private final int chunkSize;

    /**
     * Create a new {@link ChunkedByteBuffer} with the given size for the individual chunks.
     * 
     * @param chunkSize
     *            The size of chunks. Must be greater than zero.
     */
    public ChunkedByteBuffer(int chunkSize)
    {
        if (chunkSize <= 0)
        {
            throw new IllegalArgumentException("capacity must be greater than 0" + " ("+ chunkSize + " <= 0)");
        }
        this.chunkSize = chunkSize;
        allocateChunk();
    }

    private void allocateChunk()
    {
        currentChunk = new byte[chunkSize];
        chunks.add(currentChunk);
        position = 0;
    }

    /**
     * Put the data from the given array into this buffer.
     * 
     * @param data
     *            The data to put in this buffer.
     * @return This buffer.
     */
    public ChunkedByteBuffer write(byte[] data, int offset, int length)
    {
        final int chunkSize = this.chunkSize;
        // The loop runs at least once. With length 0 it copies nothing, but it may still allocate
        // a new chunk if the current one is full. length must not be negative.
        do
        {

            // A full chunk stays current until more data arrives, which keeps size() correct when
            // position equals chunkSize.
            if (position == chunkSize)
            {
                allocateChunk();
            }

            int slice = Math.min(length, chunkSize - position);
            System.arraycopy(data, offset, currentChunk, position, slice);
            length -= slice;
            position += slice;
            offset += slice;
        }
        while (length > 0);

        return this;
    }

    public int size()
    {
        // For example, chunkSize 4 with 3 chunks and position 2 gives 2*4+2 = 10.
        return (chunks.size() - 1) * chunkSize + position;
    }

    public byte[] toByteArray()
    {
        byte[] result = new byte[size()];

        int out = 0;
        for (Iterator<byte[]> iterator = chunks.iterator(); iterator.hasNext();)
        {
            byte[] chunk = iterator.next();
            // Earlier chunks are copied whole and the last only up to position. Moving out past
            // the end after the last chunk is harmless.
            System.arraycopy(chunk, 0, result, out, iterator.hasNext() ? chunkSize : position);
            out += chunkSize;
        }
        return result;
    }

    @Override
    public String toString()
    {
        // With one chunk the string is built without the intermediate copy. The default charset is
        // used in both branches.
        if (chunks.size() == 1)
        {
            return new String(currentChunk, 0, position);
        }
        else
        {
            return new String(toByteArray());
        }
    }
}
