package app.payment;

public enum ProcessingStatus implements RequestState {
    CREATED,
    PROCESSING,
    NOT_PROCESSED,
    COMPLETED,
    ABORTED,
    FAILED,
    SUCCEEDED;

    /**
     * CREATED, PROCESSING and COMPLETED are not terminal. COMPLETED is the one easiest to mistake
     * for terminal.
     */
    @Override
    public final boolean isTerminal() {
        return this == NOT_PROCESSED || this == ABORTED || this == SUCCEEDED || this == FAILED;
    }
}
