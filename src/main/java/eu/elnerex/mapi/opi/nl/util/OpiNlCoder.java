/*
 * Wraps a message in a frame of two marker bytes, two channel bytes, a 4-byte big-endian length,
 * the payload and two CRC bytes, and unwraps it again. Encoding picks the channel from the payload
 * text. Decoding an array just slices off the 8-byte header and the 2-byte footer. Decoding a
 * stream reads the header, the announced number of payload bytes and the footer, in that order.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.opi.nl.NetworkIo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class OpiNlCoder implements Coder {
    private static final byte SERVICE_CHANNEL = 1;
    private static final byte DEVICE_CHANNEL = 2;
    private static final byte MARKER_BYTE_ONE = -1;
    private static final byte MARKER_BYTE_TWO = -6;
    private static final int HEADER_LENGTH = 8;
    private static final int FOOTER_LENGTH = 2;
    private static final int HEADER_AND_FOOTER_LENGTH = 10;
    private static final int MARKER_OFFSET = 0;
    private static final int CHANNEL_OFFSET = 2;
    private static final int LENGTH_OFFSET = 4;
    private static final int MESSAGE_OFFSET = 8;
    private static final int READ_CHUNK_SIZE = 8192;

    public OpiNlCoder() {
    }

    private static byte[] readMessage(InputStream stream, int length) {
        // Math.max keeps the initial buffer size from going negative when the length field is
        // negative. The loop then reads nothing and an empty array is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, Math.min(length, READ_CHUNK_SIZE)));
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

    private byte[] calculateCrc(byte[] data, int offset, int length) {
        return CrcCalculator.calculateCrc16CcittM(data, offset, length);
    }

    private byte determineChannel(byte[] message) {
        // The text is decoded with the platform default charset. A payload containing a
        // DeviceRequest or DeviceResponse start tag goes on channel 2; any other payload goes on
        // channel 1.
        String text = new String(message);
        byte channel = 1;
        if (text.contains("<DeviceResponse") || text.contains("<DeviceRequest")) {
            channel = 2;
        }

        return channel;
    }

    public byte[] decodeMessage(byte[] frame) {
        // Expects a whole frame: fewer than 10 bytes gives a negative array size and throws
        // NegativeArraySizeException.
        byte[] message = new byte[frame.length - 10];
        System.arraycopy(frame, 8, message, 0, message.length);
        return message;
    }

    public byte[] encodeMessage(byte[] message) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(message.length);
        byte[] lengthBytes = buffer.array();
        byte[] frame = new byte[message.length + 10];
        frame[0] = -1;
        frame[1] = -6;
        frame[2] = 0;
        frame[3] = this.determineChannel(message);
        System.arraycopy(lengthBytes, 0, frame, 4, lengthBytes.length);
        System.arraycopy(message, 0, frame, 8, message.length);
        // The CRC covers the header and the payload, and its first two bytes fill the footer. A
        // 5-byte message gives a 15-byte frame, with the CRC computed over bytes 0 to 12 and
        // placed at 13 and 14.
        byte[] crc = this.calculateCrc(frame, 0, message.length + 8);
        System.arraycopy(crc, 0, frame, message.length + 8, 2);
        return frame;
    }

    public byte[] decodeMessage(InputStream stream) {
        // skip marker and channel bytes
        NetworkIo.fullRead(stream, 4);
        byte[] lengthBytes = NetworkIo.fullRead(stream, 4);
        ByteBuffer buffer = ByteBuffer.wrap(lengthBytes);
        int length = buffer.getInt();
        byte[] message = readMessage(stream, length);
        // skip the CRC footer
        NetworkIo.fullRead(stream, 2);
        return message;
    }
}
