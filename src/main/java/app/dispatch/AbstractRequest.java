/*
 * Base for requests that can expire, whose subclasses supply the expected range, the descriptor
 * and a timeout. wrapResult uses these to check that a ranged result continues the request's range
 * before wrapping it in a read-only list. Results come back as a pair of value and error, with the
 * error left null on success.
 */
package app.dispatch;

import app.Interval;
import app.RangedItems;
import app.ServiceDescriptor;
import app.data.Expirable;
import app.payment.Location;
import util.pair.Pair;

import java.util.ArrayList;

public abstract class AbstractRequest implements Expirable {
    public abstract Interval getRange();

    public abstract ServiceDescriptor getRequestInfo();

    public abstract Long getTimeout();

    /**
     * Results that are not RangedItems pass through unchanged with no error. With checkInterval
     * false, the raw item list is returned without any range check.
     */
    public Pair wrapResult(Object result, boolean checkInterval) {
        if (result instanceof RangedItems) {
            if (!checkInterval) {
                ArrayList items = ((RangedItems) result).items;
                return new Pair(items, null);
            }
            RangedItems ranged = (RangedItems) result;
            Interval range = ranged.range;
            int segment = range.tag;
            Interval expected = getRange();
            // The received range must continue the range this request already has.
            if (expected == null ? segment == 0 : expected.tag == segment && expected.effectiveUpper == range.lower) {
                ServiceDescriptor descriptor = getRequestInfo();
                Long timeout = getTimeout();
                // The list carries the descriptor returned by withDelivery for the received range,
                // not the request's own descriptor.
                ServiceDescriptor delivered = descriptor.withDelivery(range);
                ArrayList items = ranged.items;
                ReadOnlyList list = new ReadOnlyList(delivered, timeout, items);
                return new Pair(list, null);
            }
            String message = range + " != " + this;
            Integer code = 5001;
            Location location = Location.REMOTE;
            ActionResult mismatch = new ActionResult(null, null, 470, code, 0, location, message, null, 3407);
            // On a mismatch, the original result is returned unwrapped next to the error.
            return new Pair(result, mismatch);
        }
        return new Pair(result, null);
    }

    /**
     * Requires getRequestInfo to return a non-null descriptor.
     */
    public final boolean hasAttachment() {
        return getRequestInfo().delivery != null;
    }
}
