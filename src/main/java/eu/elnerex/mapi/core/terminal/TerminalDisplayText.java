/*
 * Pairs a display window with the lines the terminal shows in it; the constructor stores both
 * values as given, the accessors return them, and toString prints them for logging.
 */
package eu.elnerex.mapi.core.terminal;

import java.util.List;

/** Lines of text that the terminal shows in one of its display windows. */
public class TerminalDisplayText {

    private final TerminalDisplayTextWindow terminalDisplayTextWindow;
    private final List<String> displayLines;

    public TerminalDisplayText(TerminalDisplayTextWindow terminalDisplayTextWindow, List<String> displayLines) {
        this.terminalDisplayTextWindow = terminalDisplayTextWindow;
        // The list reference is kept as passed, with no null or length check, so any later change
        // the caller makes to it shows in displayLines().
        this.displayLines = displayLines;
    }

    public TerminalDisplayTextWindow terminalDisplayTextWindow() {
        return terminalDisplayTextWindow;
    }

    public List<String> displayLines() {
        return displayLines;
    }

    @Override
    public String toString() {
        // Concatenation prints a null window or list as null, so logging never throws on these
        // fields.
        return "TerminalDisplayText(terminalDisplayTextWindow=" + terminalDisplayTextWindow + ", displayLines=" + displayLines + ")";
    }
}
