package app;

import java.util.ArrayList;
import java.util.Collection;

/** A list of entries read from a bundle together with the interval (page) they were read for. */
public final class IntervalList<E> extends ArrayList<E> {

    public final Interval interval;

    public IntervalList(Collection<? extends E> entries, Interval interval) {
        super(entries);
        this.interval = interval;
    }
}
