/*
 * Receives the ';'-joined command selection and the hide-inactive flag from the selection dialog.
 */
package app.layout.settings;

public interface SelectionListener {
    void onSelectionChanged(String selection, boolean hideInactive);
}
