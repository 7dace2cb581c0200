package jb;

import app.retry.RetryContext;

/** A retry step: from the context, the values so far, the node and the count, the next value. */
public interface r_2 {

    Object f(RetryContext item, Long accum, Long other, Object node, Integer count);
}
