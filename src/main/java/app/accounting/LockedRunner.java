package app.accounting;

import app.pelsavio.DisplayTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the submitted actions one after another on the given executor: each action is wrapped in a
 * DisplayTask (kind 7) that starts the next queued action when it ends.
 */
public final class LockedRunner implements Executor {

    public final Executor executor;
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public Runnable active;

    public LockedRunner(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable action) {
        queue.offer(new DisplayTask(this, action, 7));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = queue.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
