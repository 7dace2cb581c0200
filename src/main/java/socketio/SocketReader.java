/*
 * Reads socket input through a chain of readers. A base reader reads the raw stream. An outer
 * reader forwards to an inner one and closes the shared socket holder when a read fails or when
 * the outer reader is closed.
 */
package socketio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a socket: kind 1 straight from the socket's input stream, kind 0 through another
 * reader whose failures close the socket.
 */
public final class SocketReader extends InputStream {
    public final int kind;
    public final SocketHolder holder;
    public final InputStream in;
    public final SocketReader inner;

    public SocketReader(InputStream in, SocketHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.in = in;
        this.inner = null;
    }

    public SocketReader(SocketHolder holder, SocketReader inner, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.in = null;
        this.inner = inner;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        // The byte is masked to 0..255, so a 0xFF byte returns 255 and is not mistaken for -1,
        // which means end of stream.
        return count == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (inner == null) {
            return in.read(buffer, offset, count);
        }
        try {
            return inner.read(buffer, offset, count);
        } catch (IOException e) {
            // The socket is closed before the exception is rethrown, so a failed read also ends
            // the connection.
            holder.close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if (inner == null) {
            in.close();
        } else {
            try {
                inner.close();
            } finally {
                // In finally, so the socket is closed even when the inner close throws.
                holder.close();
            }
        }
    }
}
