/*
 * Forwards a layout editor button click to the LayoutEditorListener in the editor view's
 * btnClickListener field. The callback is chosen by action: 0 insert, 1 delete, 2 move up, 3 move
 * down, 4 settings, and any other value confirm. The listener is read at click time rather than at
 * construction, so a listener registered later still receives clicks. While the field is null,
 * clicks do nothing.
 */
package app.layout.settings;

import android.view.View;

import com.brideto.cashbox.view.general.layout.LayoutEditorView;

public final class LayoutEditorClickListener implements View.OnClickListener {

    /**
     * Fixed for each button. Any value other than 0 to 4, negative ones included, maps to
     * onConfirm.
     */
    public final int action;

    public final LayoutEditorView editorView;

    public LayoutEditorClickListener(LayoutEditorView layoutEditorView, int i) {
        this.action = i;
        this.editorView = layoutEditorView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LayoutEditorListener layoutEditorListener = this.editorView.btnClickListener;
                if (layoutEditorListener != null) {
                    layoutEditorListener.onInsert();
                    return;
                }
                return;
            case 1:
                LayoutEditorListener layoutEditorListener2 = this.editorView.btnClickListener;
                if (layoutEditorListener2 != null) {
                    layoutEditorListener2.onDelete();
                    return;
                }
                return;
            case 2:
                LayoutEditorListener layoutEditorListener3 = this.editorView.btnClickListener;
                if (layoutEditorListener3 != null) {
                    layoutEditorListener3.onMoveUp();
                    return;
                }
                return;
            case 3:
                LayoutEditorListener layoutEditorListener4 = this.editorView.btnClickListener;
                if (layoutEditorListener4 != null) {
                    layoutEditorListener4.onMoveDown();
                    return;
                }
                return;
            case 4:
                LayoutEditorListener layoutEditorListener5 = this.editorView.btnClickListener;
                if (layoutEditorListener5 != null) {
                    layoutEditorListener5.onSettings();
                    return;
                }
                return;
            default:
                LayoutEditorListener layoutEditorListener6 = this.editorView.btnClickListener;
                if (layoutEditorListener6 != null) {
                    layoutEditorListener6.onConfirm();
                    return;
                }
                return;
        }
    }
}
