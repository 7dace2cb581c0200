package bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A growing byte buffer: bytes and big-endian shorts are appended at the end, and text is read
 * from the front.
 */
public final class DataBuffer {
    public long size;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int readPos;

    public DataBuffer writeByte(int b) {
        bytes.write(b);
        size++;
        return this;
    }

    public DataBuffer writeShort(int s) {
        bytes.write((s >>> 8) & 0xff);
        bytes.write(s & 0xff);
        size += 2;
        return this;
    }

    /**
     * Reads byteCount bytes from the front and decodes them with charset.
     */
    public String readString(long byteCount, Charset charset) {
        if (byteCount < 0 || byteCount > size) {
            throw new IllegalArgumentException("byteCount: " + byteCount);
        }
        String result = new String(bytes.toByteArray(), readPos, (int) byteCount, charset);
        readPos += (int) byteCount;
        size -= byteCount;
        return result;
    }
}
