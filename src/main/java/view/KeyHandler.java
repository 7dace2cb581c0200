package view;

import android.view.KeyEvent;

/**
 * The component a key event goes to after the window and the views have passed on it.
 */
public interface KeyHandler {
    boolean handleKey(KeyEvent event);
}
