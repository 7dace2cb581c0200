/*
 * A set of protocol values that is also Iterable; iterating it walks the set returned by values().
 */
package app.keys;

import support.markers.ClientSubscriber;

import java.util.Iterator;
import java.util.Set;

public interface LimitSet extends Iterable, ClientSubscriber {
    @Override
    default Iterator iterator() {
        return values().iterator();
    }

    Set values();
}
