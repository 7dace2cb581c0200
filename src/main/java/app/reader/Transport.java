/*
 * Frames commands and exchanges them over a SerialConnection. send writes a 10-byte header plus
 * data into a static buffer shared by every instance and records the frame size in length. receive
 * then writes that frame to the connection's stream and reads the reply. So send must come before
 * each receive, and before any direct write of buffer. ProtocolReader also stores values of its
 * own in sequence, connection and payload.
 */
package app.reader;

import app.serial.SerialConnection;
import app.tls.AbstractConverter;

import java.io.IOException;
import java.io.OutputStream;

public final class Transport {

    /**
     * Data longer than 4086 bytes does not fit after the header, and arraycopy throws.
     */
    public static final byte[] buffer = new byte[4096];
    public int sequence;
    public int length;
    public Object connection;
    public Object payload;

    /**
     * Returns 612 when the write fails, and otherwise the status of the read.
     */
    public synchronized int receive(byte[] response, int[] responseLength) {
        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        SerialConnection connection = (SerialConnection) this.connection;
        byte[] buffer = Transport.buffer;
        int length = this.length;
        OutputStream stream = connection.stream;
        int status;
        try {
            stream.write(buffer, 0, length);
            stream.flush();
            Integer.toString(length);
            AbstractConverter.logHexBytes(length, buffer);
            status = 0;
        } catch (IOException e) {
            connection.connected = false;
            status = 612;
        }
        if (status != 0) {
            System.out.println("########### send error");
            return status;
        }
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < this.length; i++) {
            new String();
            sent.append(String.format("", Byte.valueOf(Transport.buffer[i])));
        }
        System.out.println("####### send >>>>: " + sent.toString());
        // The reply is printed even when the read fails, using whatever responseLength holds.
        int result = ((SerialConnection) this.connection).read(response, responseLength);
        if (result != 0) {
            System.out.println("########### recv error");
        }
        StringBuilder received = new StringBuilder();
        for (int i = 0; i < responseLength[0]; i++) {
            new String();
            received.append(String.format("", Byte.valueOf(response[i])));
        }
        System.out.println("####### recv <<<<: " + received.toString());
        return result;
    }

    // Header: command, 4-byte little-endian data length, 0, sequence number,
    // protocol, 2-byte parameter; data follows at offset 10
    public synchronized void send(byte command, byte[] data, int dataLength, int parameter, int protocol) {
        // The frame number counts 1 to 255 and then wraps to 0; a fresh instance sends 1 first.
        if (++this.sequence == 256) {
            this.sequence = 0;
        }
        byte[] buffer = Transport.buffer;
        buffer[0] = command;
        // For example, a length of 300 is stored as bytes 0x2C, 0x01, 0 and 0.
        buffer[1] = (byte) (dataLength & 0xff);
        buffer[2] = (byte) (dataLength >> 8 & 0xff);
        buffer[3] = (byte) (dataLength >> 16 & 0xff);
        buffer[4] = (byte) (dataLength >> 24 & 0xff);
        buffer[5] = 0;
        buffer[6] = (byte) this.sequence;
        buffer[7] = (byte) (protocol & 0xff);
        buffer[8] = (byte) (parameter & 0xff);
        buffer[9] = (byte) ((byte) (parameter >> 8) & 0xff);
        // With null data or a zero length, only the header is framed and length is 10.
        if (dataLength != 0 && data != null) {
            System.arraycopy(data, 0, buffer, 10, dataLength);
            this.length = dataLength + 10;
        } else {
            this.length = 10;
        }
    }
}
