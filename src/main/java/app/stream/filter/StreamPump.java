package app.stream.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A pump that drains an InputStream and passes the received data to a set of sinks.
 */
public class StreamPump
{
    /**
     * Starts at -1 so that the first byte read is at position 0.
     */
    private int          position      = -1;
    /**
     * pendingLength and scanIndex record where a paused pump resumes within buffer.
     */
    private int          pendingLength = -1;
    private int          scanIndex     = -1;
    private byte[]       buffer;
    private boolean      paused        = false;
    private final Set<ByteSink> sinks = new HashSet<ByteSink>();
    private final InputStream   input;
    private boolean      sinksChanged      = false;


    /**
     * Creates a new {@link StreamPump} for the given {@link InputStream} with a default buffer size of 10kb.
     * 
     * @param input
     *            The data input.
     */
    public StreamPump(InputStream input)
    {
        this(input, 10 * 1024);
    }


    /**
     * Creates a new {@link StreamPump} for the given {@link InputStream} with the given buffer size.
     * 
     * @param input
     *            The data input.
     * @param bufferSize
     *            The size of the data buffer in bytes.
     */
    public StreamPump(InputStream input, int bufferSize)
    {
        this.input = input;
        buffer = new byte[bufferSize];
    }


    /**
     * @return The absolute position of the last read byte.
     */
    public int getPosition()
    {
        return position;
    }


    /**
     * Adds the given sink to the set of sinks that the pump will send data to.
     * 
     * @param sink
     *            The sink to add.
     */
    public void addSink(ByteSink sink)
    {
        sinks.add(sink);
        sinksChanged = true;
    }


    /**
     * Removes all sinks from the sink set.
     */
    public void clearSinks()
    {
        sinks.removeAll(sinks);
        sinksChanged = true;
    }


    /**
     * Removes the given sink from the set of sinks that the pump sends events to.
     * 
     * @param sink
     *            The sink to remove.
     */
    public void removeSink(ByteSink sink)
    {
        sinks.remove(sink);
        sinksChanged = true;
    }


    /**
     * Pauses the pump after the byte that is being dispatched. {@link #pump()} then returns {@code false}, and the next call
     * resumes with the following byte.
     */
    public void pause()
    {
        paused = true;
    }


    /**
     * Reads all data from the {@link InputStream} passed to the constructor. Returns {@code true} when the stream reached
     * end-of-stream. The sink set is copied into an array to allow for fast looping and to allow modifications of the set while
     * bytes are dispatched. The array is only updated when there are changes made to the set.
     * 
     * @return {@code true} when all data was read, {@code false} when the pump was paused.
     * @throws IOException
     * @throws FilterException
     */
    public boolean pump() throws FilterException, IOException
    {
        byte[] b = buffer;
        // This snapshot lets sinks be added or removed while a byte is dispatched. Changes take
        // effect from the next byte.
        ByteSink[] sinkArray = sinks.toArray(new ByteSink[sinks.size()]);
        sinksChanged = false;

        int length;

        if (paused)
        {
            length = pendingLength;
            paused = false;
        }
        else
        {
            length = input.read(b);
            scanIndex = -1;
        }

        while (length > 0)
        {
            // scanIndex is the last index already dispatched. At -1 the loop starts at 0; after a
            // pause it continues past the byte where it stopped.
            for (int i = scanIndex; ++i < length;)
            {
                position++;

                byte value = b[i];
                boolean accepted = false;

                for (int c = 0; c < sinkArray.length; ++c)
                {
                    // |= does not short-circuit, so every sink sees every byte even after one has
                    // accepted it.
                    accepted |= sinkArray[c].accept(value);
                }

                if (accepted)
                {
                    // Forwarding waits until all sinks have taken the byte, so each sink's state
                    // reflects the same byte.
                    for (int c = 0; c < sinkArray.length; ++c)
                    {
                        if (sinkArray[c] instanceof ChainFilter)
                        {
                            ChainFilter sink = (ChainFilter) sinkArray[c];
                            if (sink.isEnabled())
                                sink.forward();
                        }
                    }
                }

                if (paused)
                {
                    scanIndex = i;
                    pendingLength = length;
                    return false;
                }
                else if (sinksChanged)
                {
                    // The array is reused when its size is unchanged, because toArray fills it in
                    // place.
                    if (sinks.size() != sinkArray.length)
                        sinkArray = new ByteSink[sinks.size()];

                    sinkArray = sinks.toArray(sinkArray);
                    sinksChanged = false;
                }
            }
            length = input.read(b);
            scanIndex = -1;
        }

        // All sinks finish before any is forwarded, so a filter's final output is complete when
        // the chain processes it.
        for (int c = 0; c < sinkArray.length; ++c)
        {
            sinkArray[c].finish();
        }

        for (int c = 0; c < sinkArray.length; ++c)
        {
            if (sinkArray[c] instanceof ChainFilter)
            {
                ChainFilter sink = (ChainFilter) sinkArray[c];
                if (sink.isEnabled())
                    sink.forward();
            }
        }

        return true;
    }
}
