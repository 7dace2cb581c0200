/*
 * Runnable that shows the soft keyboard for an EditTextImproved in mode 0 and hides it in any
 * other mode. Both paths go through the editor's stored InputMethodManager and log instead of
 * failing when that manager is null.
 */
package app.model.tse;

import android.view.inputmethod.InputMethodManager;

import app.log.AppLogger;

import com.brideto.commonslib.view.EditTextImproved;

public final class SoftKeyboardRunnable implements Runnable {
    public final EditTextImproved editor;
    public final int mode;

    public SoftKeyboardRunnable(EditTextImproved editor, int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public final void run() {
        InputMethodManager inputManager;
        switch (this.mode) {
            case 0:
                inputManager = this.editor.inputMethodManager;
                if (inputManager != null) {
                    // Flag 0 asks for no special show behaviour.
                    inputManager.showSoftInput(this.editor, 0);
                    return;
                } else {
                    AppLogger.wtf("EditTextImproved.showSoftKeyboardInternal: inputManager is null.");
                    return;
                }
            default:
                inputManager = this.editor.inputMethodManager;
                if (inputManager != null) {
                    // Hiding goes through the editor's window token, so it closes whatever input
                    // is open for that window rather than only this editor's.
                    inputManager.hideSoftInputFromWindow(this.editor.getWindowToken(), 0);
                    return;
                } else {
                    AppLogger.wtf("EditTextImproved.hideSoftKeyboard: inputManager is null.");
                    return;
                }
        }
    }
}
