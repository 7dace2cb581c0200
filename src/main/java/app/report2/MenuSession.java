package app.report2;

import androidx.appcompat.view.menu.MenuBuilder;

import app.menu.CloseListener;

/**
 * A menu that is being presented, with the listener told when it or one of its submenus closes.
 */
public class MenuSession {
    public MenuBuilder menu;
    public CloseListener callback;
    public boolean showing;

    public boolean isShowing() {
        return showing;
    }
}
