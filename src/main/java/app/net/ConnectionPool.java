package app.net;

import app.scheduling.TaskRunner;

/**
 * The pool of reusable network connections. Its housekeeping runs on the given task runner.
 */
public final class ConnectionPool {
    public final TaskRunner taskRunner;

    public ConnectionPool(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }
}
