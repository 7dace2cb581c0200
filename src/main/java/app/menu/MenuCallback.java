package app.menu;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Told when an item of a menu is chosen and when the menu is closed.
 */
public interface MenuCallback {
    boolean onMenuItemClick(MenuBuilder menu, MenuItem item);

    void onMenuClosed(MenuBuilder menu);
}
