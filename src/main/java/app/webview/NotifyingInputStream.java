package app.webview;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A subclass of {@link BufferedInputStream} that notifies its {@link StreamOwner} when the stream is closed.
 */
public final class NotifyingInputStream extends BufferedInputStream {

    /**
     * The owner of this stream.
     */
    public final StreamOwner owner;

    /**
     * Create the instance with the given arguments.
     *
     * @param owner The stream owner object.
     * @param in    The actual stream.
     */
    public NotifyingInputStream(final StreamOwner owner, final InputStream in) {
        super(in);
        this.owner = owner;
    }

    @Override
    public void close() throws IOException {
        // The underlying stream is closed first; if that throws, release is skipped and the owner
        // is never notified.
        super.close();
        owner.release();
    }
}
