/*
 * Makes every implementing subscriber iterable, by default over BundleKeys.ALL.
 */
package app;

import java.util.Iterator;

import support.markers.ClientSubscriber;
import app.keys.BundleKeys;

public interface Listing extends Iterable, ClientSubscriber {

    @Override
    default Iterator iterator() {
        return BundleKeys.ALL.iterator();
    }
}
