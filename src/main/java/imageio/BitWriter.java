package imageio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values of any bit width to a byte stream, most significant bit first. bitOffset is the
 * number of bits already used in the current byte (0 when a byte boundary is reached);
 * streamPosition counts the whole bytes written.
 */
public final class BitWriter {
    public final OutputStream stream;
    public int bitOffset;
    public long streamPosition;
    private int currentByte;

    public BitWriter(OutputStream stream) {
        this.stream = stream;
    }

    /** Writes the low numBits bits of value. */
    public void writeBits(int numBits, long value) throws IOException {
        for (int i = numBits - 1; i >= 0; i--) {
            int bit = (int) ((value >>> i) & 1L);
            currentByte = (currentByte << 1) | bit;
            bitOffset++;
            if (bitOffset == 8) {
                stream.write(currentByte);
                streamPosition++;
                currentByte = 0;
                bitOffset = 0;
            }
        }
    }

    /** Writes a started byte, padded with zero bits. */
    public void flushBits() throws IOException {
        if (bitOffset != 0) {
            writeBits(8 - bitOffset, 0L);
        }
    }

    /** Everything before position has been written to the stream already; this flushes it. */
    public void flushBefore(long position) throws IOException {
        stream.flush();
    }

    public void close() throws IOException {
        flushBits();
        stream.close();
    }
}
