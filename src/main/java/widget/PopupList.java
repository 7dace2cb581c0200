package widget;

import android.content.Context;
import android.widget.ListView;

/**
 * The list of a drop-down popup. While its selection is hidden (for example during touch
 * scrolling) no row is drawn as selected.
 */
public class PopupList extends ListView {
    private boolean listSelectionHidden;

    public PopupList(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
        if (hidden) {
            clearChoices();
        }
        invalidate();
    }

    public boolean isListSelectionHidden() {
        return listSelectionHidden;
    }
}
