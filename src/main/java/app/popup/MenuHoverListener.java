package app.popup;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Told when the pointer enters and leaves an item of a popup menu.
 */
public interface MenuHoverListener {
    void dispatchMenuItem(MenuBuilder menu, MenuItem item);

    void cancelPendingMenu(MenuBuilder menu, MenuItem item);
}
