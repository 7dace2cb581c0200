package app.dispatch;

import app.Interval;

/**
 * The page of a reply list that a sync request asks for: the range of an Interval, handed on as
 * the request's key.
 */
public final class PriorityKey extends Interval {
    public PriorityKey(int tag, int step, int lower, Integer upper, boolean unbounded, boolean closed, boolean flag) {
        super(tag, lower, upper, unbounded, closed, step, flag);
    }
}
