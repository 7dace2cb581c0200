/*
 * Callback handed a raw List of items when they change.
 */
package app.notification;

import java.util.List;

public interface ListCallback {
    void onItemsChanged(List list);
}
