/*
 * Computes on demand the values LogOffloader keeps as lazy fields, reading most of them from the
 * host client's logger and its file writer.
 */
package app.log2;

import app.connection.ClientConnector;

import app.dispatch.ByteList;

import functions.Callable;

import app.payment.CustomerDisplayDevice;

import support.types.BaseTask;

/**
 * A supplier for one of LogOffloader's lazy values, chosen by selector. 0 gives the chunk size, 1
 * the connector, 2 the file writer's log directory, 3 the logger and 4 the writer's pending value.
 */
public final class OffloadSupplier extends BaseTask implements Callable {

    public final int selector;
    public final LogOffloader offloader;

    public OffloadSupplier(LogOffloader value, int value2) {
        super();
        selector = value2;
        this.offloader = value;
    }

    @Override
    public final Object call() {

        int which = selector;

        Object obj = null;

        LogOffloader offloader = this.offloader;

        switch (which) {
            case 0 -> {
                CustomerDisplayDevice serviceHandler = offloader.host.config.serviceHandler;

                return 200;
            }
            case 1 -> {
                Object lock = ClientConnector.lock;

                // The connector that submitOffload and finishChunk use.
                return ByteList.getConnector(offloader.host, null);
            }
            case 2 -> {
                FileLogWriter value = (FileLogWriter) offloader.host.getLogger().delegate.getWriter().get();

                // Null when the writer's get() gives no FileLogWriter; saveProgress then returns
                // false.
                return value != null ? value.logDir : obj;
            }
            case 3 -> {
                DelegatingLogger value = offloader.host.getLogger();
                ByteList value2 = LogcatOptions.levelNames;

                // The offloader logs through a derived logger whose priority is Integer.MIN_VALUE.
                return value.withPriority(Integer.MIN_VALUE);
            }
            // Serves selector 4 and any value outside 0 to 3.
            default -> {
                FileLogWriter value2 = (FileLogWriter) offloader.host.getLogger().delegate.getWriter().get();

                return value2 != null ? value2.pending : obj;
            }
        }
    }
}
