/*
 * Click handler for a SelectionDialog's buttons, where kind picks the action: closing with a
 * result code, finishing the selection, clearing the search text, or changing the check state of
 * every list row.
 */
package app.notification;

import android.view.View;
import android.widget.ListView;

public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final SelectionDialog owner;

    public DialogButtonListener(SelectionDialog owner, int paramInt) {
        this.kind = paramInt;
        this.owner = owner;
    }

    @Override
    public void onClick(View paramView) {
        int i = 0;
        ListView listView = this.owner.selectionListView;
        switch (kind) {
            case 5:
                // Kinds 5 and 4 store result codes 4 and 3 before dismissing, so the code is
                // already set when the dialog closes.
                owner.resultCode = 4;
                owner.dismiss();
                return;
            case 4:
                owner.resultCode = 3;
                owner.dismiss();
                return;
            case 3:
                owner.finishSelection();
                return;
            case 2:
                owner.hasTextChanged = false;
                owner.searchEditText.setText("");
                return;
            case 1:
                for (i = 0; i < listView.getCount(); i++)
                    listView.setItemChecked(i, true);
                return;
            case 6:
                for (i = 0; i < listView.getCount(); i++)
                    listView.setItemChecked(i, false);
                return;
            case 0:
                owner.finishSelection();
                return;
        }
        // Any kind without a case, for example 7, lands here and inverts each row: checked rows
        // become unchecked and the rest checked.
        for (i = 0; i < listView.getCount(); i++)
            listView.setItemChecked(i, !listView.isItemChecked(i));
    }
}
