package app.menu;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Runs after the pointer has rested on an item of a cascading popup: closes the menu opened after
 * the hovered one and opens the item's submenu.
 */
public final class HoverRunnable implements Runnable {
    public final Object owner;
    public final MenuDispatchEntry next;
    public final MenuItem item;
    public final MenuBuilder menu;

    public HoverRunnable(Object owner, MenuDispatchEntry next, MenuItem item, MenuBuilder menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (next != null) {
            next.menu.close(false);
        }
        if (item.isEnabled() && item.hasSubMenu()) {
            // 4: open the submenu without closing the menus that are shown
            menu.performItemAction(item, 4);
        }
    }
}
