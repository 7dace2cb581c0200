/*
 * Handler thread that can be used as a Closeable, where close quits its looper. The close itself,
 * and any exception from quitting, are logged through the logger of the client held in
 * ByteList.context. Logging is skipped when no client or logger is available.
 */
package app.dispatch;

import android.os.HandlerThread;

import app.log2.DelegatingLogger;
import app.tls.AbstractConverter;

import java.io.Closeable;

public final class CloseableHandlerThread extends HandlerThread implements Closeable {
    public CloseableHandlerThread(String name, int priority) {
        super(name, priority);
    }

    @Override
    public final void close() {
        PaymentClient client = ByteList.context;
        DelegatingLogger logger = null;
        DelegatingLogger logger2 = client != null ? client.getLogger() : null;
        if (logger2 != null) {
            logger2.logMessage(3, "Handler thread closed: %s", this);
        }
        // Exceptions from quit are logged and not propagated, so close does not throw them to its
        // caller.
        try {
            quit();
        } catch (Exception e) {
            // The shared context is read again here rather than reusing the earlier reference.
            PaymentClient ctx = ByteList.context;
            if (ctx != null) {
                logger = ctx.getLogger();
            }
            if (logger != null) {
                logger.logException(6, e, "Handler thread close raised exception: %s", this);
            }
        }
    }

    @Override
    public final String toString() {
        // The name and id are formatted with a flag that is true once the thread is no longer
        // alive.
        return AbstractConverter.describeWithArgs(this, new Object[]{getName(), getId()}, !isAlive());
    }
}
