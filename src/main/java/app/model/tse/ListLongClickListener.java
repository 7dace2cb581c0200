/*
 * Maps a long click on a child view of a horizontal list to the list's item long click listener.
 * The child's index in the container is used as the position, and the adapter's id for that index
 * as the item id.
 */
package app.model.tse;

import android.view.View;

import com.brideto.commonslib.view.ListViewHorizontal;

import app.log.AppLogger;

/**
 * Ein ListLongClickListener verteilt Langklickereignisse von einer horizontalen Liste an einen
 * {@link AdapterView.OnItemLongClickListener}.
 *
 */
public final class ListLongClickListener implements View.OnLongClickListener {
    public final ListViewHorizontal list;

    public ListLongClickListener(ListViewHorizontal list) {
        this.list = list;
    }

    @Override
    public boolean onLongClick(View view) {
        // Suchen, welches Objekt gelicked wurde
        if (this.list.onItemLongClickListener != null) {
            int pos = this.list.container.indexOfChild(view);
            if (pos >= 0) {
                // The AdapterView argument is null, so listeners must rely on the view, position
                // and id.
                return this.list.onItemLongClickListener.onItemLongClick(null, view, pos, this.list.adapter.getItemId(pos));
            }
            AppLogger.errorTagged("Speedy", "ListViewWithoutSlider: clicked item is not a child view?!");
        }
        return false;
    }
}
