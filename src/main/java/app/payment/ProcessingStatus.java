package app.payment;

public enum ProcessingStatus implements RequestState {
    CREATED(false),
    PROCESSING(false),
    NOT_PROCESSED(true),
    COMPLETED(false),
    ABORTED(true),
    FAILED(true),
    SUCCEEDED(true);

    /**
     * Whether a request in this state has come to its end; the same as isTerminal().
     */
    public final boolean completed;

    ProcessingStatus(boolean completed) {
        this.completed = completed;
    }

    /**
     * CREATED, PROCESSING and COMPLETED are not terminal. COMPLETED is the one easiest to mistake
     * for terminal.
     */
    @Override
    public final boolean isTerminal() {
        return completed;
    }
}
