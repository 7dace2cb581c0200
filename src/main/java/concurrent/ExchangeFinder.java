package concurrent;

/**
 * A thread waiting for a pending result, linked to the next waiting one.
 */
public final class ExchangeFinder {

    public volatile Thread thread;
    public volatile ExchangeFinder next;

    public ExchangeFinder() {
        this.thread = Thread.currentThread();
    }
}
