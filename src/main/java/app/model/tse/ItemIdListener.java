/*
 * Callback delivering an item id together with a title id.
 */
package app.model.tse;

public interface ItemIdListener {
    void onItemId(int titleId, long itemId);
}
