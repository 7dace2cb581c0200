package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;

import java.util.List;

/**
 * Every callback is a no-op by default, so an implementation overrides only what it displays.
 * Anything not overridden is silently dropped. That includes askCashierInput, whose callback is
 * then never invoked by the default.
 */
public interface TerminalOutputDelegate extends ErrorDelegate {

    /**
     * This will be called if the notification addressed to the cashier.
     */
    default void askCashierInput(CashierInput type, InputCallback callback) {
    }

    /**
     * This is called when a card UID is read.
     */
    default void cardUID(String uid) {
    }

    /**
     * Shows main and display text on the customer display.
     */
    default void showOnCustomerDisplay(MainTextRequest mainRequest, DisplayTextRequest displayRequest) {
    }

    /**
     * Shows text lines on the customer display.
     */
    default void showOnCustomerDisplay(List<TextLine> lines) {
    }

    /**
     * Shows formatted terminal output lines.
     */
    default void showTerminalOutputLines(List<TextLine> lines) {
    };

    /**
     * Shows plain terminal output lines.
     */
    @Deprecated
    default void showTerminalOutput(List<String> lines) {
    };

    /**
     * Shows a terminal output menu.
     */
    default void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {
    };

    /**
     * This will be called if the menu is stopped.
     */
    default void stopMenu() {
    }

}
