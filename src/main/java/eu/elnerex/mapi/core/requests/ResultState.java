package eu.elnerex.mapi.core.requests;

/**
 * The state of a terminal request's result. Each constant carries the wire string of the
 * terminal's overall result; toString gives that string, which the XML serializer reads and
 * writes.
 */
public enum ResultState {

    SUCCESS("Success"),
    FAILURE("Failure"),
    ABORTED("Aborted"),
    BUSY("Busy"),
    TIMED_OUT("TimedOut"),
    DEVICE_UNAVAILABLE("DeviceUnavailable"),
    PRINT_LAST_TICKET("PrintLastTicket"),
    TERMINAL_ALREADY_ACTIVATED("AlreadyActivated"),
    UNKNOWN("Unknown");

    private final String value;

    ResultState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The state with the given wire string or constant name, UNKNOWN for null or an unknown string. */
    public static ResultState from(String value) {
        for (ResultState state : values()) {
            if (state.value.equals(value) || state.name().equals(value)) {
                return state;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
