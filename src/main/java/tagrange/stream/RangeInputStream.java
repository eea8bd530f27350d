package tagrange.stream;

import tagrange.TagRange;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

/**
 * An InputStream for TagRanges Lists
 */
public class RangeInputStream extends InputStream {

	private byte[] intro = null;
	private byte[] outro = null;
	private int introPos = 0;
	private int outroPos = 0;
	private Iterator<TagRange> rangeIterator;
	private TagRange currentRange;
	private RandomAccessFile file;
	private int rangePos = 0;

	/**
	 * Creates a new RangeInputStream instance
	 * @param ranges List of TagRanges
	 * @param file RandomAccessFile the data is taken from
	 */
	public RangeInputStream(List<TagRange> ranges, RandomAccessFile file) {
		// The list is iterated lazily by later reads. The first range becomes current at once, so
		// an empty list is rejected.
		this.rangeIterator = ranges.iterator();
		if(!this.rangeIterator.hasNext()) {
			throw new IllegalArgumentException("ranges must contain at least one range.");
		}
		this.currentRange  = this.rangeIterator.next();
		this.file = file;
	}

	/*
	 * Validates the arguments of read(byte[], int, int).
	 */
	private static void checkBounds(byte[] buffer, int off, int len) {
        // Enforces off >= 0, len >= 0 and off + len <= buffer.length before anything is copied.
        if (buffer == null) {
            throw new NullPointerException("buffer must not be null");
        }
        if (len > buffer.length - off) {
            throw new IndexOutOfBoundsException("len must not be larger than the size of the buffer");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("len must not be negative");
        }
        if (off < 0) {
            throw new IndexOutOfBoundsException("the offset must not be negative");
        }
    }

	/**
	 * Sets the content which is to emitted by the stream before the stream content is emitted.
	 * This can be used to prepend content in front of the stream.
	 *
	 * @param intro Intro to write
	 * @return RangeInputStream instance
	 */
	public RangeInputStream setIntro(byte[] intro) {
		if(intro == null) {
			throw new NullPointerException("intro must not be null!");
		}
		// Step 1 runs whenever intro bytes remain, so setting an intro mid-stream emits it on the
		// next read.
		this.intro = intro;
		this.introPos = 0;
		return this;
	}

	/**
	 * Sets the content which is to emitted by the stream after the stream content has been emitted.
	 * This can be used to append content to the stream.
	 *
	 * @param outro Outro to write
	 * @return RangeInputStream Instance
	 */
	public RangeInputStream setOutro(byte[] outro) {
		if(outro == null) {
			throw new NullPointerException("outro must not be null!");
		}
		// Outro bytes are emitted only after every range has been consumed.
		this.outro = outro;
		this.outroPos = 0;
		return this;
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		if(this.read(buffer, 0, 1) == -1) {
			return -1;
		}
		// Masks to 0..255 so a 0xff byte is not mistaken for end of stream.
		return buffer[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		checkBounds(buffer,off,len);
		int total = 0;

		// 1. Check if there are intro data left
		if(this.intro != null && this.introPos < this.intro.length) {
			if(this.intro.length-this.introPos >= len) {
				// 1a. If the intro is longer than the length we're reading,
				// just copy the data
				System.arraycopy(this.intro, this.introPos, buffer, off, len);
				this.introPos+=len;
				return len;
			}
			// 1b. If the intro is shorter than the length we're reading, we copy
			// the intro and carry on
			System.arraycopy(this.intro, this.introPos, buffer, off, this.intro.length-this.introPos);
			total += (this.intro.length-this.introPos); // add the copied bytes
			this.introPos = this.intro.length;
			// off and len move past the intro bytes so range data lands right after them.
			len -= total;
			off += total;
		}

		// 2. If we have any data left, read the data
		while(this.currentRange != null && this.currentRange.getStartOffset()+this.rangePos+len > this.currentRange.getEndOffset()) {
			// 2a. the current range is smaller than the number of bytes requested, or
			// the bytes in the current range and the following regions are smaller than the number of bytes requested.
			// if the previous test passes, we read to the end of the current range and switch to the next
			int tmpCount = (int) (this.currentRange.getEndOffset()-this.currentRange.getStartOffset()-this.rangePos)+1;
			// End offsets are inclusive: tmpCount counts up to and including getEndOffset(), e.g.
			// start 100, end 109, rangePos 4 gives 6 bytes.
			this.file.seek(this.currentRange.getStartOffset()+this.rangePos);
			int count = this.file.read(buffer, off, tmpCount);
			this.rangePos+=count;
			off+=count;
			len-=count;
			total+=count;
			if(this.rangeIterator.hasNext()) {
				// rangePos is relative to the current range, so it restarts at 0 for each one.
				this.rangePos = 0;
				this.currentRange = this.rangeIterator.next();
				this.file.seek(this.currentRange.getStartOffset());
			} else {
				this.currentRange = null;
			}
		}
		// Reached only when the request ends inside the current range. This path returns without
		// emitting outro bytes.
		if(this.currentRange != null) {
			// 2b. Data in current range is bigger than the requested number of bytes.
			// In this case, we just read the number of requested bytes from the current the file
			// If this returns -1, there are no more bytes in this range.
			this.file.seek(this.currentRange.getStartOffset()+this.rangePos);
			int count = this.file.read(buffer, off, len);
			if(count == -1) {
				// 2c. the number of requested  bytes is bigger than the number of available bytes.
				// return the number of bytes read before
				return total;
			}
			this.rangePos+=count;
			return total+count;
		}

		// 3. If there are any outro data left, read it
		if(this.outro != null && this.outroPos < this.outro.length) {
			if(this.outro.length-this.outroPos >= len) {
				// 3a. If the outro is longer than the length we're reading,
				// just copy the data
				System.arraycopy(this.outro, this.outroPos, buffer, off, len);
				this.outroPos+=len;
				total+=len;
			} else {
				// 3b. If the outro is shorter than the length we're reading, we copy
				// the outro and carry on
				System.arraycopy(this.outro, this.outroPos, buffer, off, this.outro.length-this.outroPos);
				total += (this.outro.length-this.outroPos); // add the copied bytes
				this.outroPos += (this.outro.length-this.outroPos);
			}
		}

		// -1 is returned only when this call copied no byte from the intro, the ranges or the
		// outro.
		return (total>0 ? total : -1);
	}
}
