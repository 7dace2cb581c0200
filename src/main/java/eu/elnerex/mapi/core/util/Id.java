package eu.elnerex.mapi.core.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request ids for the terminal protocol: numbers of at most nine digits that count up from a
 * start taken from the clock, so ids stay distinct across restarts within a day.
 */
public final class Id {
    private static final int LIMIT = 1_000_000_000;
    private static final AtomicInteger next =
            new AtomicInteger((int) ((System.currentTimeMillis() / 100L) % LIMIT));

    private Id() {
    }

    public static String generate() {
        int id = next.updateAndGet(current -> current + 1 >= LIMIT ? 1 : current + 1);
        return String.valueOf(id);
    }
}
