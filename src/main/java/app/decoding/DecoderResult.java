package app.decoding;

import java.util.List;

/**
 * What decoding a 2D code's bits gave: the raw bytes, the text, the byte segments, the error
 * correction level and, for structured append, the sequence number and parity (-1 when absent).
 * other carries extra information of the decoder.
 */
public final class DecoderResult {

    public final byte[] rawBytes;
    public final String text;
    public final List byteSegments;
    public final String ecLevel;
    public final int structuredAppendSequenceNumber;
    public final int structuredAppendParity;
    public Object other;

    public DecoderResult(byte[] rawBytes, String text, List byteSegments, String ecLevel) {
        this(rawBytes, text, byteSegments, ecLevel, -1, -1);
    }

    public DecoderResult(byte[] rawBytes, String text, List byteSegments, String ecLevel,
                         int structuredAppendSequenceNumber, int structuredAppendParity) {
        this.rawBytes = rawBytes;
        this.text = text;
        this.byteSegments = byteSegments;
        this.ecLevel = ecLevel;
        this.structuredAppendSequenceNumber = structuredAppendSequenceNumber;
        this.structuredAppendParity = structuredAppendParity;
    }

    public boolean hasStructuredAppend() {
        return structuredAppendParity >= 0 && structuredAppendSequenceNumber >= 0;
    }
}
