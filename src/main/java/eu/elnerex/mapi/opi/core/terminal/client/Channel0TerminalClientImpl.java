/*
 * Talks to a payment terminal over one TCP socket using frames that carry a 4-byte big-endian
 * length followed by the message bytes. connect() closes any earlier socket, gets a new one from
 * the SocketFactory, connects with a timeout and reports the outcome to the Delegate. send()
 * writes one frame, and waitForNextMessage() blocks until it has read one frame. The Delegate must
 * be set before connect() or send() runs, because their failure paths call it. A socket, once
 * connected, is shared by reads, writes and disconnect() until it is replaced or set to null.
 */
package eu.elnerex.mapi.opi.core.terminal.client;

import eu.elnerex.mapi.core.logging.MPALogging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import text.util.ValueChecks;

/**
 * Channel0TerminalClient implementation that uses SocketFactory interface
 * to instantiate Socket instances.
 * Synchronization is used on several places to guarantee that concurrency
 * won't cause issues with bytes stream exchanged with the terminal.
 */
public final class Channel0TerminalClientImpl implements Channel0Client {
    /**
     * Port used by the constructor that takes only a host.
     */
    private static final int DEFAULT_PORT = 20002;
    /**
     * Connect timeout in milliseconds, passed to Socket.connect; a terminal that does not answer
     * within it leads to connectionFailed.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 4000;
    private final String host;
    private final int port;
    private final SocketFactory socketFactory;
    /**
     * Replaced on each connect and set to null by disconnect; its monitor serializes frame reads.
     */
    private Socket socket;
    /**
     * Receives connected, connectionFailed and connectionLost; it is called directly, so it has to
     * be set before any connect or send.
     */
    private Delegate delegate;
    /**
     * Taken from the socket only after a successful connect; send locks on it, so send requires a
     * prior successful connect.
     */
    private OutputStream out;
    /**
     * True only while disconnect runs, so a second call made meanwhile returns at once instead of
     * closing the socket twice.
     */
    private boolean disconnecting;

    public Channel0TerminalClientImpl(String host, SocketFactory socketFactory) {
        this(host, DEFAULT_PORT, socketFactory);
    }


    public Channel0TerminalClientImpl(String host, int port, SocketFactory socketFactory) {
        this.port = port;
        this.host = host;
        this.socketFactory = socketFactory;
    }

    /**
     * Closes any opened previous socket connection, in other words, it will never be
     * the case that we open a new socket connection with the same Channel0 instance without
     * closing the previous one, even if the server would not disconnect us from its side.
     */
    private void closePreviousSocket() {
        // A close that throws is reported to the delegate as a lost connection, and connect then
        // goes on to open the new socket anyway.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                delegate.connectionLost();
            }
        }
    }

    /**
     * Returns null when no socket is held, for example after disconnect, so waitForNextMessage
     * returns null without blocking.
     */
    private String read() throws IOException {
        String messageAsString = null;
        if (socket != null) {
            synchronized (socket) {
                messageAsString = readMessage();
            }
        }
        return messageAsString;
    }

    private String readMessage() throws IOException {
        String messageAsString;
        byte[] result = new byte[0];
        byte[] buffer = new byte[1024];
        if (socket != null) {
            synchronized (socket) {
                int bytesRead;
                long alreadyReadBytes;
                if (socket != null) {
                    // The first four bytes are the length header; ByteBuffer reads them
                    // big-endian, matching what send writes.
                    socket.getInputStream().read(buffer, 0, Integer.BYTES);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                    int numBytesToRead = byteBuffer.getInt();
                    // A zero-length frame yields null rather than an empty string.
                    if (numBytesToRead == 0) {
                        return null;
                    }
                    if (numBytesToRead < 0) {
                        throw new IOException("Invalid message length " + numBytesToRead + " from socket " + host + ":" + port);
                    }
                    MPALogging.log("Trying to read " + numBytesToRead + "  bytes from socket " + host + ":" + port);
                    alreadyReadBytes = 0;
                    // Reads at most min(1024, remaining) bytes per pass and stops when the
                    // announced count is reached or the stream ends; a 3000-byte frame arrives as
                    // 1024 + 1024 + 952.
                    while (socket != null) {
                        // bytes of the announced message that are still to be read
                        int right = (int) (numBytesToRead - alreadyReadBytes);
                        bytesRead = socket.getInputStream().read(buffer, 0, Math.min(buffer.length, right));
                        if (bytesRead <= -1) {
                            break;
                        }
                        // Each chunk grows the result by copying it into a new array of the
                        // combined size.
                        byte[] tempBuffer = new byte[result.length + bytesRead];
                        System.arraycopy(result, 0, tempBuffer, 0, result.length);
                        System.arraycopy(buffer, 0, tempBuffer, result.length, bytesRead);
                        result = tempBuffer;
                        alreadyReadBytes += bytesRead;
                        if (alreadyReadBytes == numBytesToRead) {
                            break;
                        }
                    }
                }
            }
        }
        // Decodes with the platform default charset; if the stream ended early, the bytes received
        // so far are returned.
        messageAsString = new String(result);
        return messageAsString;
    }

    @Override
    public void connect() {
        closePreviousSocket();
        socket = socketFactory.createSocket();
        try {
            MPALogging.log("Opening socket " + host + ":" + port + " with a timeout: " + SOCKET_CONNECT_TIMEOUT);
            // On success the output stream is captured before connected() fires, so the delegate
            // can send from inside that callback.
            socket.connect(new InetSocketAddress(host, port), SOCKET_CONNECT_TIMEOUT);
            out = socket.getOutputStream();
            delegate.connected();
        } catch (IOException e) {
            MPALogging.log("Unable to open socket on " + host + ":" + port + ", " + e);
            delegate.connectionFailed();
        }
    }

    @Override
    public void delegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void disconnect() {
        // Guards against reentry while a disconnect is already in progress.
        if (disconnecting) {
            return;
        }
        disconnecting = true;
        MPALogging.log("Trying to disconnect");
        if (socket != null) {
            if (!socket.isClosed()) {
                try {
                    // Input is shut down before close so that a reader blocked on this socket is
                    // released.
                    socket.shutdownInput();
                    socket.close();
                } catch (IOException e) {
                    MPALogging.log("Unable to close socket on " + host + ":" + port + " ," + e);
                }
                // Nulling the socket makes isConnected false and makes later reads return null.
                socket = null;
            }
        }
        disconnecting = false;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is host plus port only; the factory and the connection state are ignored, and
        // hashCode uses the same two fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel0TerminalClientImpl that = (Channel0TerminalClientImpl) o;

        if (port != that.port) return false;
        return host != null ? host.equals(that.host) : that.host == null;
    }

    @Override
    public int hashCode() {
        int result = port;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Once we initialize the connection with the terminal, we send it a message
     * in the following format:
     * <pre>
     *     +---------------------+-----------------------+
     *     |       LENGTH        |          DATA         |
     *     +---------------------+-----------------------+
     *     |       4 Bytes       |   length of the data  |
     *     +---------------------+-----------------------+
     * </pre>
     *
     * @param message that is going to be sent to the terminal
     */
    @Override
    public void send(String message) {
        try {
            MPALogging.log("Sending: " + message);
            synchronized (out) {
                // send size + data
                out.write(ByteBuffer.allocate(Integer.BYTES).putInt(message.getBytes().length).array());
                out.write(message.getBytes());
            }
        } catch (IOException e) {
            MPALogging.log("Unable to write to socket, " + e);
            // Only an exception whose message contains that socket-closed text also drops the
            // socket; every write failure reports connectionLost.
            if (!ValueChecks.isNullOrEmpty(e.getMessage()) && e.getMessage().contains("java.net.SocketException: Socket closed")) {
                disconnect();
            }
            delegate.connectionLost();
        }
    }

    @Override
    public String waitForNextMessage() {
        try {
            // Blocks until a whole frame arrives; any IOException is turned into a null result.
            String message = read();
            MPALogging.log("Read: " + message);
            return message;
        } catch (IOException ex) {
            return null;
        }
    }
}
