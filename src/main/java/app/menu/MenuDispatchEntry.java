package app.menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * One menu that a cascading popup shows, in the order the menus were opened.
 */
public final class MenuDispatchEntry {
    public final MenuBuilder menu;

    public MenuDispatchEntry(MenuBuilder menu) {
        this.menu = menu;
    }
}
