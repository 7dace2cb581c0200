/*
 * Android Handler bound to the looper of a CloseableHandlerThread, exposed through the Closeable2
 * contract. Each sendMessageAtTime first checks expiry and closes the handler instead of posting
 * when it has expired or the looper rejects the message. shutdown, once the interface default
 * agrees, quits the thread, drops the reference to it and clears pending work. closed is volatile
 * so other threads see releaseResources set it.
 */
package app.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class LooperHandler extends Handler
    implements Closeable2
{
    public final boolean async;
    public volatile boolean closed;
    public CloseableHandlerThread thread; // nullable

    public final String threadName;
    public final Object lazyPrimary;
    public final Object lazySecondary;
    public final boolean valid;

    public LooperHandler(CloseableHandlerThread thread, boolean async) {
        // thread must be non-null; its looper is fetched once here and binds this handler for its
        // whole life.
        super(thread.getLooper());

        this.async = async;
        this.thread = thread;
        {
            this.threadName = thread.getName();
            // Statistics channels are built on first read through getRequestStats and
            // getOutbound.
            this.lazyPrimary = t.a_2.J(base.LazyMode.PUBLICATION,
                new StatusFormatter(null, 1));
            this.lazySecondary = t.a_2.J(base.LazyMode.PUBLICATION,
                new StatusFormatter(null, 0));
            this.valid = true;
        }
    }

    @Override
    public final boolean isActive() {
        // The worker looper, null after shutdown, is compared through kb.c_2.a with the caller's
        // Looper.myLooper(), so only calls on the worker thread can report true.
        return !isExpired() &&
            kb.c_2.a((this.thread != null)
                    ? this.thread.getLooper()
                    : null,
                Looper.myLooper());
    }

    @Override
    public final boolean isVerbose() {
        // isVerbose reports the async flag given at construction.
        return async;
    }

    @Override
    public final String toString() {
        Thread $;
        // The thread id is null after shutdown has cleared the reference.
        Long f1 = ($ = thread) != null
            ? $.getId() : null;
        return strings.ToStrings.formatSigned(this,
            new Object[]{f1, valid}, false);
    }

    @Override
    public final Thread getWorkerThread() {
        return thread;
    }

    @Override
    public final boolean shutdown(boolean await) {
        // If the Closeable2 default declines, nothing is quit or cleared.
        if (!Closeable2.super.shutdown(await)) return false;

        try {
            HandlerThread $ = this.thread;
            if ($ != null) $.quit();
            // Clearing the reference makes isActive, getWorkerThread and toString reflect the
            // shutdown.
            this.thread = null;
            // A null token removes every pending callback and message on this handler.
            removeCallbacksAndMessages(null);
        } catch (Exception t) {
            // Failures are logged at ERROR, and shutdown still returns true.
            logger.Logger2 handler = getLogger();
            if (handler != null) {
                Object[] args = {this};
                ((logger.Logger2) handler).logException(Log.ERROR, t, "Handler close raised exception: %s", args);
            }
        }

        return true;
    }

    @Override
    public final String getName() {
        return threadName;
    }

    @Override
    public final CallbackStatistics getRequestStats() {
        return (CallbackStatistics) ((base.LazyValue) lazyPrimary).getValue();
    }

    @Override
    public final CallbackStatistics getOutbound() {
        return (CallbackStatistics) ((base.LazyValue) lazySecondary).getValue();
    }

    @Override
    public final boolean isClosed() {
        return closed;
    }

    @Override
    public final boolean sendMessageAtTime(Message $, long uptimeMillis) {
        // An expired handler closes itself and drops the message instead of queuing it.
        if (isExpired()) {
            close();
            return false;
        }
        // The framework returns false when the looper is quitting; the handler is then closed so
        // later posts stop here.
        if (!super.sendMessageAtTime($, uptimeMillis)) {
            logger.Logger2 log = getLogger();
            if (log != null) {
                Object[] args = {this};
                ((logger.Logger2) log).logMessage(Log.ERROR, "Handler is dead: %s", args);
            }
            close();
            return false;
        }
        return true;
    }

    @Override
    public final void releaseResources() {
        closed = true;
    }
}
