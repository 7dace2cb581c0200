/*
 * Callbacks for the six layout editor buttons, called by LayoutEditorClickListener.
 */
package app.layout.settings;

public interface LayoutEditorListener {
    void onConfirm();

    void onDelete();

    void onInsert();

    void onMoveDown();

    void onMoveUp();

    void onSettings();
}
