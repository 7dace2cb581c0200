package functions;

import dispatch.Dispatcher;

/**
 * A task that a worker runs: runTask does its work and returns its result; getTracker names the
 * dispatcher that tracks it.
 */
public interface TaskFunction {
    Object runTask();

    Dispatcher getTracker();
}
