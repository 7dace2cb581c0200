package vb;

import java.util.concurrent.atomic.AtomicReference;

import time.DateTimeValue;

/**
 * Helpers for instants: c gives the milliseconds of an instant, or now for null.
 */
public final class f_2 {
    /** The cache of zone names by id, filled on first use. */
    public static final AtomicReference a = new AtomicReference();

    private f_2() {
    }

    public static long c(DateTimeValue instant) {
        return instant == null ? System.currentTimeMillis() : instant.millis;
    }
}
