package com.calderex.phoneposapi.personalisationapi.constants;

/**
 * Outcome of a personalisation check; determines how the caller should proceed
 */
public enum PersonalisationResult {
    TERMINAL_OPERATIONAL(TerminalState.STATUS_TERMINAL_OPERATIONAL.status), // The terminal is completely personalized
    ANOTHER_PERSONALIZATION_IN_PROGRESS(TerminalState.STATUS_PERSONALIZATION_IN_PROGRESS.status), // Another personalization is in progress
    RECOVERY_NEEDED(TerminalState.STATUS_TERMINAL_NOT_OPERATIONAL.status), // Recovery is needed
    PERSONALIZATION_FAILED(100), // Personalization failed and needs to be retried
    ;

    public final int status;

    private PersonalisationResult(int status) {
        this.status = status;
    }

    /**
     * 0, 2 and 3 are the TerminalState codes of the first three constants and must stay in step
     * with them. Every other value, including 1 and 102, gives PERSONALIZATION_FAILED.
     */
    public static PersonalisationResult from(int result) {
        return switch (result) {
            case 0 -> TERMINAL_OPERATIONAL;
            case 3 -> ANOTHER_PERSONALIZATION_IN_PROGRESS;
            case 2 -> RECOVERY_NEEDED;
            default -> PERSONALIZATION_FAILED;
        };
    }
}
