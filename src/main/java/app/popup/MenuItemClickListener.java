package app.popup;

/**
 * Handles the clicks on the items of an action menu view; it declares no calls of its own.
 */
public interface MenuItemClickListener {
}
