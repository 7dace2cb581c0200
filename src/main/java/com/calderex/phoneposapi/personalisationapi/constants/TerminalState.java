package com.calderex.phoneposapi.personalisationapi.constants;

/*
The following interpretation of the status code are being considered:
	Status code: 0 - Terminal is operational, Personalization is done
	Status code: 1 - Terminal is NOT personalized yet
	Status code: 2 - Terminal is NOT operational, Recovery is needed
	Status code: 3 - Personalization is in progress
 */
public enum TerminalState {
    STATUS_TERMINAL_OPERATIONAL(0),
    STATUS_PERSONALIZATION_NOT_DONE_YET(1),
    STATUS_TERMINAL_NOT_OPERATIONAL(2),
    STATUS_PERSONALIZATION_IN_PROGRESS(3),
    STATUS_APP_IS_OUTDATED(102),
    ;
    public final int status;

    private TerminalState(int status) {
        this.status = status;
    }

    /**
     * Linear search over all constants. An unknown code returns null instead of throwing, so
     * callers must check. For example from(102) is STATUS_APP_IS_OUTDATED and from(4) is null.
     */
    public static TerminalState from(int cmd) {
        for (var t : TerminalState.values()) {
            if (t.status == cmd) return t;
        }
        return null;
    }
}
