package app.menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Told when a presented menu closes (allMenusAreClosing when the whole menu stack goes), and asked
 * whether a submenu may be opened.
 */
public interface CloseListener {
    void onPanelChanged(MenuBuilder menu, boolean allMenusAreClosing);

    boolean isSelectable(MenuBuilder menu);
}
