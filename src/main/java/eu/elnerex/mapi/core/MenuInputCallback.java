package eu.elnerex.mapi.core;

/**
 * Receives the cashier's choice in a terminal menu: the chosen menu, nothing to do, or a cancel.
 */
public interface MenuInputCallback {
    void execute(Menu menuInput, boolean doNothing, boolean isCancel);
}
