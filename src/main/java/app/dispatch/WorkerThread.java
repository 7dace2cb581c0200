/*
 * Describes a worker that owns a thread and two CallbackStatistics, inbound and outbound, with
 * default close, logging and expiry behaviour built on them. close runs shutdown, which always
 * releases resources. Only on the first close does it mark both statistics active, log the closing
 * and dump the statistics through the current client's secondary logger. Expiry follows the worker
 * thread's liveness.
 */
package app.dispatch;

import android.util.Printer;

import app.data.Expirable;
import app.data.Named;
import app.log2.DelegatingLogger;
import logger.Logger2;
import shared.DumpWriter;

import java.io.Closeable;

public interface WorkerThread extends Named, Closeable, Expirable {
    CallbackStatistics getInbound();

    CallbackStatistics getOutbound();

    default CallbackStatistics getStats() {
        return getOutbound();
    }

    Thread getWorkerThread();

    boolean isActive();

    boolean isClosed();

    boolean isVerbose();

    void dump(Printer printer, String indent);

    void releaseResources();

    default boolean shutdown(boolean verbose) {
        // isClosed is read before releaseResources, so a repeated call still releases resources
        // but returns false without logging.
        boolean wasClosed = isClosed();
        releaseResources();
        if (wasClosed) return false;
        getInbound().active = true;
        getOutbound().active = true;

        Logger2 cashbox = getLogger();
        // getLogger's result must be a DelegatingLogger, because it is cast without a check.
        if (cashbox != null) {
            Object[] args = {this};
            ((DelegatingLogger) cashbox).logMessage(3, "Handler closed: %s", args);
        }

        logDump(verbose);
        return true;
    }

    @Override
    default void close() {
        shutdown(!isClosed());
    }

    default void logDump(boolean flag) {
        PaymentClient source = getContext();
        if (source == null) return;

        DelegatingLogger logger = source.getSecondaryLogger();
        if (logger == null) return;

        Logger2 delegate = logger.delegate;
        DumpWriter writer = new DumpWriter(5, logger);

        writer.add(getInbound());
        writer.add(getOutbound());

        // Both statistics are always written; the full dump with a name prefix follows only when
        // flag is set and the delegate is enabled at its writer's configured level.
        if (flag && delegate.isEnabled(delegate.getWriter().getConfig().getLevel())) {
            String self = getName();
            String prefix = self + " ";
            dump(logger::println, prefix);
        }
    }

    default Logger2 getLogger() {
        PaymentClient context = getContext();
        if (context == null) return null;

        return context.getLogger();
    }

    default PaymentClient getContext() {
        return ByteList.current;
    }

    @Override
    default boolean isExpired() {
        Thread worker = getWorkerThread();

        // A missing or finished thread counts as expired.
        boolean alive = worker != null && worker.isAlive();
        return !alive;
    }
}
