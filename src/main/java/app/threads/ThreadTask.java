package app.threads;

/**
 * A unit of work that ThreadUtils.execute runs once on its executor. While it runs it is listed
 * in ThreadUtils.runningTasks; an error it raises is handed to handleError.
 */
public abstract class ThreadTask implements Runnable {

    public abstract void handleError(Throwable throwable);
}
