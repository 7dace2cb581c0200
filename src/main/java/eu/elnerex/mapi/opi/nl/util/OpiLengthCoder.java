/*
 * Frames messages with a 4-byte big-endian length prefix and reads them back, either from a
 * complete byte array or straight from a stream. Encoding writes the prefix and the payload into
 * one buffer. Decoding reads the prefix, then the payload in chunks of at most 8192 bytes.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.opi.nl.NetworkIo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class OpiLengthCoder implements Coder {
    private static final int READ_CHUNK_SIZE = 8192;

    public OpiLengthCoder() {
    }

    /**
     * Reads up to length bytes in chunks. If a chunk comes back shorter than requested, reading
     * stops and only the bytes received so far are returned. For length 20000 the requests are
     * 8192, 8192 and 3616.
     */
    private static byte[] readMessage(InputStream stream, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
        int remaining = length;
        while (remaining > 0) {
            int requested = Math.min(remaining, READ_CHUNK_SIZE);
            byte[] chunk = NetworkIo.fullRead(stream, requested);
            out.write(chunk, 0, chunk.length);
            if (chunk.length < requested) {
                break;
            }
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    private void doEncodeMessage(byte[] message, ByteArrayOutputStream stream) throws IOException {
        // ByteBuffer is big-endian by default, so a 3-byte message gets the prefix 00 00 00 03,
        // making a 7-byte frame.
        byte[] lengthBytes = ByteBuffer.allocate(4).putInt(message.length).array();
        stream.write(lengthBytes);
        stream.write(message);
    }

    public byte[] decodeMessage(byte[] message) {
        return this.decodeMessage(new ByteArrayInputStream(message));
    }

    public byte[] encodeMessage(byte[] message) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            this.doEncodeMessage(message, stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return stream.toByteArray();
    }

    public byte[] decodeMessage(InputStream stream) {
        byte[] result = new byte[0];
        byte[] lengthBytes = NetworkIo.fullRead(stream, 4);
        ByteBuffer buffer = ByteBuffer.wrap(lengthBytes);
        int length = buffer.getInt();
        // A zero or negative length yields an empty array without reading further.
        if (length > 0) {
            result = readMessage(stream, length);
        }

        return result;
    }
}
