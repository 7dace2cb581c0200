package app.dispatch;

/**
 * The timing of one run as the bundle dispatch tasks record it: a ScheduledEvent under the name
 * those tasks use.
 */
public final class ExecutionStats extends ScheduledEvent {
    public ExecutionStats(int code, long startTime, String label, Boolean waitFlag, boolean debug, boolean override, Throwable error) {
        super(code, startTime, label, waitFlag, debug, override, error);
    }
}
