/*
 * Lists the actions a terminal reports, each paired with its exact wire text. findByValue maps
 * text back to a constant and falls back to UNKNOWN.
 */
package eu.elnerex.mapi.core.api.response.result;

/**
 * Defines the list of possible actions running on the terminal.
 */
public enum TerminalAction {
    OK("Ok"),
    DEACTIVATED("Deactivated"),
    DAY_CLOSED("DayClosed"),
    NO_CHANGE("NoChange"),
    INITIALIZING("Initializing"),
    TMS_SESSION("TmsSession"),
    HOST_SESSION("HostSession"),
    LOCAL_MENU("LocalMenu"),
    TAMPER("Tamper"),
    NOT_ENOUGH_MEMORY("NotEnoughMemory"),
    HARDWARE_PROBLEM("HardwareProblem"),
    REPRINT_TICKET("ReprintTicket"),
    OTHER("Other"),
    UNKNOWN("Unknown");

    private String value;

    TerminalAction(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and compares with case-sensitive equals. So
     * "Tamper" gives TAMPER, while "tamper", null or an empty string fall through to UNKNOWN.
     */
    public static TerminalAction findByValue(String value) {
        for (TerminalAction type : TerminalAction.values()) {
            if (type.value().equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String value() {
        return value;
    }
}
