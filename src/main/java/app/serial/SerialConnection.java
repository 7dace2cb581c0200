package app.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to a smart card reader (CCID messages over a serial Bluetooth channel). Writes go
 * straight to stream; a worker thread collects what the reader sends, and read() takes one
 * complete reply message from it.
 */
public final class SerialConnection {

    /** Status of read(): no complete reply arrived in time, or the link is broken. */
    public static final int STATUS_COMMUNICATION_ERROR = 612;
    /** Status of read(): the reader reports that the command failed; its error code is at offset 8. */
    public static final int STATUS_COMMAND_FAILED = 61441;

    private static final int HEADER_LENGTH = 10;
    private static final long READ_TIMEOUT_MILLIS = 10000L;

    public final OutputStream stream;
    public final Channel channel;
    public volatile boolean connected = true;

    public SerialConnection(InputStream in, OutputStream out) {
        this.stream = out;
        this.channel = new Channel(in);
        this.channel.worker.start();
    }

    /**
     * Waits for the next reply message and copies it, header included, to response; its length
     * goes to responseLength[0]. Time extension messages are skipped. Gives 0, or an error status.
     */
    public int read(byte[] response, int[] responseLength) {
        while (true) {
            byte[] message = channel.takeMessage(READ_TIMEOUT_MILLIS);
            if (message == null) {
                connected = channel.worker.running;
                responseLength[0] = 0;
                return STATUS_COMMUNICATION_ERROR;
            }
            int length = Math.min(message.length, response.length);
            System.arraycopy(message, 0, response, 0, length);
            responseLength[0] = length;
            int status = message[7] & 0xff;
            if ((status & 0xc0) == 0x80) {
                // the reader asks for more time
                continue;
            }
            return (status & 0x40) != 0 ? STATUS_COMMAND_FAILED : 0;
        }
    }

    /** The bytes received so far, cut into reply messages. */
    public static final class Channel {
        public final Worker worker;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Channel(InputStream in) {
            this.worker = new Worker(this, in);
        }

        synchronized void append(byte[] data, int length) {
            received.write(data, 0, length);
            notifyAll();
        }

        /** The next complete message, or null when none arrived within timeoutMillis. */
        synchronized byte[] takeMessage(long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (true) {
                byte[] data = received.toByteArray();
                if (data.length >= HEADER_LENGTH) {
                    int dataLength = (data[1] & 0xff) | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | (data[4] & 0xff) << 24;
                    int total = HEADER_LENGTH + dataLength;
                    if (dataLength >= 0 && data.length >= total) {
                        byte[] message = new byte[total];
                        System.arraycopy(data, 0, message, 0, total);
                        received.reset();
                        received.write(data, total, data.length - total);
                        return message;
                    }
                }
                long wait = end - System.currentTimeMillis();
                if (wait <= 0 || !worker.running) {
                    return null;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Reads from the reader while running is set. */
    public static final class Worker extends Thread {
        public volatile boolean running = true;
        private final Channel channel;
        private final InputStream in;

        Worker(Channel channel, InputStream in) {
            super("SerialConnection");
            setDaemon(true);
            this.channel = channel;
            this.in = in;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (running) {
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    channel.append(buffer, n);
                }
            } catch (IOException e) {
                // the link is gone; read() reports it
            }
            running = false;
            synchronized (channel) {
                channel.notifyAll();
            }
        }
    }
}
