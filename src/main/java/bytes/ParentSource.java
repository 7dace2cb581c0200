package bytes;

import java.io.EOFException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growable byte buffer: bytes are written at its end and read or skipped from its head. size is
 * the number of bytes it holds.
 */
public final class ParentSource {
    private byte[] data = new byte[64];
    private int head;
    public long size;

    private void ensureCapacity(int extra) {
        int needed = head + (int) size + extra;
        if (needed > data.length) {
            data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
        }
    }

    /** Writes the int big-endian, four bytes. */
    public ParentSource writeInt(int value) {
        ensureCapacity(4);
        int end = head + (int) size;
        data[end] = (byte) (value >>> 24);
        data[end + 1] = (byte) (value >>> 16);
        data[end + 2] = (byte) (value >>> 8);
        data[end + 3] = (byte) value;
        size += 4;
        return this;
    }

    /** Moves all bytes of the other buffer to the end of this one; the other is left empty. */
    public long writeAll(ParentSource source) {
        long count = source.size;
        ensureCapacity((int) count);
        System.arraycopy(source.data, source.head, data, head + (int) size, (int) count);
        size += count;
        source.head = 0;
        source.size = 0;
        return count;
    }

    /** The byte at the given position from the head. */
    public byte getByte(long pos) {
        if (pos < 0 || pos >= size) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " pos=" + pos);
        }
        return data[head + (int) pos];
    }

    /** Reads and removes byteCount bytes from the head as a string. */
    public String readString(long byteCount, Charset charset) throws EOFException {
        if (byteCount < 0 || byteCount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("byteCount: " + byteCount);
        }
        if (size < byteCount) {
            throw new EOFException();
        }
        String result = new String(data, head, (int) byteCount, charset);
        skip(byteCount);
        return result;
    }

    /** Removes byteCount bytes from the head. */
    public void skip(long byteCount) throws EOFException {
        if (size < byteCount) {
            throw new EOFException();
        }
        head += (int) byteCount;
        size -= byteCount;
    }
}
