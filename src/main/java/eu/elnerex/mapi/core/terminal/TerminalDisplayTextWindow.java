/*
 * Names two terminal screens, each carrying a fixed text label that description() returns.
 */
package eu.elnerex.mapi.core.terminal;

public enum TerminalDisplayTextWindow {

    SCREEN_WAIT_FOR_CARD("ScreenWaitForCard"),
    SCREEN_AT_WAIT_FOR_FOLLOW_UP("ScreenAtWaitForFollowUp");

    private String description;

    TerminalDisplayTextWindow(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
