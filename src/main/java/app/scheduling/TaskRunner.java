package app.scheduling;

/**
 * The runner that network components such as the connection pool schedule their background
 * work on. DEFAULT is the instance shared by all of them.
 */
public final class TaskRunner {
    public static final TaskRunner DEFAULT = new TaskRunner();

    private TaskRunner() {
    }
}
