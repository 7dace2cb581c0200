/*
 * Lists the states a terminal reports with their wire text, and maps text back to a constant,
 * falling back to UNKNOWN.
 */
package eu.elnerex.mapi.core.api.response.result;

public enum TerminalState {
    IDLE("Idle"),
    REPRINT_TICKET("ReprintTicket"),
    LOGGED_OUT("LoggedOut"),
    BUSY("Busy"),
    INOPERABLE("Inoperable"),
    READY("ready"),
    LOCKED("locked"),
    UNKNOWN("Unknown");

    private String value;

    TerminalState(String value) {
        this.value = value;
    }

    /**
     * Matching is case-sensitive, so "ready" gives READY but "Ready" gives UNKNOWN, as does null.
     */
    public static TerminalState findByValue(String value) {
        for (TerminalState type : TerminalState.values()) {
            if (type.value().equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns the wire text rather than the constant name, for example "ready" for READY.
     */
    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return value;
    }
}
