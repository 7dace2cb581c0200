/*
 * Writes socket output through a chain of writers. A base writer writes the raw stream. An outer
 * writer forwards to an inner one and closes the shared socket holder when a write fails or when
 * the outer writer is closed.
 */
package socketio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a socket: either straight to the socket's output stream, or through another writer
 * whose failures close the socket.
 */
public final class SocketWriter extends OutputStream {
    public final SocketHolder holder;
    public final OutputStream out;
    public final SocketWriter inner;

    public SocketWriter(OutputStream out, SocketHolder holder) {
        this.holder = holder;
        this.out = out;
        this.inner = null;
    }

    public SocketWriter(SocketHolder holder, SocketWriter inner) {
        this.holder = holder;
        this.out = null;
        this.inner = inner;
    }

    @Override
    public void write(int b) throws IOException {
        // Goes through the array path, so a single byte gets the same close-on-failure handling;
        // only the low 8 bits of b are kept.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (inner == null) {
            out.write(buffer, offset, count);
            return;
        }
        try {
            inner.write(buffer, offset, count);
        } catch (IOException e) {
            // The socket is closed before the exception is rethrown, so a failed write also ends
            // the connection.
            holder.close();
            throw e;
        }
    }

    @Override
    public void flush() throws IOException {
        if (inner == null) {
            out.flush();
        } else {
            // Unlike write, a failing flush is passed on without closing the socket.
            inner.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (inner == null) {
            out.close();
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
