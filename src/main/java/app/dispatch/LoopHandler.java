/*
 * Android Handler that runs on the looper of a wrapped handler, tags each message it sends with
 * its own name, and can be shut down as a Closeable2. The constructor decides once whether the
 * looper is the main one and whether shutdown may quit it. The two statistics objects are built
 * only when first requested. sendMessageAtTime closes the handler when it has expired or when the
 * looper refuses a message. shutdown closes or quits the wrapped side, drops the wrapped handler
 * and worker thread, and removes only the messages tagged with this handler's name.
 */
package app.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Closeable;

import app.tls.AbstractConverter;
import app.ui.helpers.AppUtils;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

import logger.Logger2;

import app.log2.DelegatingLogger;

import support.types.ObjectUtils;

public final class LoopHandler extends Handler implements Closeable2 {
    public final String name;
    public final boolean verbose;
    public volatile boolean released;
    public final boolean onMainLooper;
    public final Object requestStats;
    public final Object outboundStats;
    public Handler wrapped;
    public final boolean quitOnShutdown;
    public final boolean initialized;
    public Thread workerThread;

    public LoopHandler(String name, Handler wrapped, boolean async, boolean closeOnExit, CallbackStatistics requestStats, CallbackStatistics outboundStats) {
        super(wrapped.getLooper());
        this.name = name;
        this.verbose = async;
        // Wrapping another LoopHandler is refused: that case skips this block and throws an
        // IllegalArgumentException whose message is "!" followed by the wrapped handler.
        if (!(wrapped instanceof LoopHandler)) {
            base.LazyMode lazyMode = base.LazyMode.PUBLICATION;
            // Each statistics object is built on first access through a StatusFormatter that
            // receives this handler, with 1 for the request side and 0 for the outbound side.
            this.requestStats = AppUtils.createLazyByMode(lazyMode, new StatusFormatter(requestStats, this, 1));
            this.outboundStats = AppUtils.createLazyByMode(lazyMode, new StatusFormatter(outboundStats, this, 0));
            this.wrapped = wrapped;
            this.onMainLooper = ObjectUtils.areEqual(getLooper(), Looper.getMainLooper());
            // The main looper is never marked for quitting, whatever closeOnExit says.
            this.quitOnShutdown = closeOnExit && !this.onMainLooper;
            this.initialized = true;
            this.workerThread = getLooper().getThread();
            return;
        }
        PaymentClient context = ByteList.defaultClient;
        String message = "!" + wrapped;
        IllegalArgumentException illegalArgumentException = new IllegalArgumentException(message.toString(), null);
        ErrorUtils.attachStackTrace(illegalArgumentException, context);
        throw illegalArgumentException;
    }

    @Override // app.dispatch.Closeable2
    public final CallbackStatistics getRequestStats() {
        return (CallbackStatistics) ((base.LazyValue) this.requestStats).getValue();
    }

    @Override // app.dispatch.Closeable2
    public final String getName() {
        return this.name;
    }

    @Override // app.dispatch.Closeable2
    public final CallbackStatistics getOutbound() {
        return (CallbackStatistics) ((base.LazyValue) this.outboundStats).getValue();
    }

    @Override // app.dispatch.Closeable2
    public final Thread getWorkerThread() {
        return this.workerThread;
    }

    @Override // app.dispatch.Closeable2
    public final boolean isActive() {
        // True only when the calling thread is running this handler's looper.
        return ObjectUtils.areEqual(getLooper(), Looper.myLooper());
    }

    @Override // app.dispatch.Closeable2
    public final boolean isClosed() {
        return this.released;
    }

    @Override // app.dispatch.Closeable2
    public final boolean isVerbose() {
        return this.verbose;
    }

    @Override // app.dispatch.Closeable2
    public final void releaseResources() {
        this.released = true;
    }

    @Override // android.os.Handler
    public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (isExpired()) {
            close();
            return false;
        }
        // This overwrites any object the caller put in msg.obj, because the name is the token that
        // removeCallbacksAndMessages in shutdown matches.
        msg.obj = this.name;
        // Handler.sendMessageAtTime returns false when the looper is quitting. The handler then
        // logs itself as dead and closes.
        if (!super.sendMessageAtTime(msg, uptimeMillis)) {
            Logger2 logger = getLogger();
            if (logger != null) {
                ((DelegatingLogger) logger).logMessage(6, "Handler is dead: %s", new Object[]{this});
            }
            close();
            return false;
        }
        return true;
    }

    @Override // app.dispatch.Closeable2
    public final boolean shutdown(boolean z) {
        try {
            boolean shutDown = Closeable2.super.shutdown(z);
            // When the interface's default shutdown reports false, nothing here is closed, quit or
            // cleared.
            if (!shutDown) {
                return false;
            }
            if (this.quitOnShutdown) {
                Handler handler = this.wrapped;
                Closeable closeable = handler instanceof Closeable ? (Closeable) handler : null;
                Unit closed;
                if (closeable != null) {
                    closeable.close();
                    closed = Unit.INSTANCE;
                } else {
                    closed = null;
                }
                // a wrapped handler that cannot be closed leaves its looper to be quit here
                if (closed == null) {
                    getLooper().quit();
                }
            }
            // These are cleared whether or not the looper was quit, so afterwards getWorkerThread
            // returns null.
            this.wrapped = null;
            this.workerThread = null;
            removeCallbacksAndMessages(this.name);
            return true;
        } catch (Throwable thrown) {
            // Rethrows the IOException from close unchanged, even though shutdown declares no
            // checked exception.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String toString() {
        Object[] objArr = new Object[3];
        // The description includes the main dispatcher only for a main-looper handler, the worker
        // thread id while that thread is set, and the initialized flag.
        objArr[0] = this.onMainLooper ? MainDispatcher.INSTANCE : null;
        Thread thread = this.workerThread;
        objArr[1] = thread != null ? Long.valueOf(thread.getId()) : null;
        objArr[2] = Boolean.valueOf(this.initialized);
        return AbstractConverter.describeWithArgs(this, objArr, false);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
