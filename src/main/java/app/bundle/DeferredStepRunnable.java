package app.bundle;

import app.PersistableState;
import app.dispatch.AbstractRequest2;
import app.dispatch.JobRequest;
import app.dispatch.WorkerThread;
import billing.OrderKey;

/**
 * Runs a dispatch step for an order key on another thread: the step is a DispatchTask, started
 * when the runnable runs.
 */
public final class DeferredStepRunnable implements Runnable {
    public final DispatchTask task;

    public DeferredStepRunnable(Object payload, int id, JobRequest owner, boolean background, WorkerThread worker, String name,
                                JobRequest makeKey, OrderKey key, AbstractRequest2 request, PersistableState state) {
        this.task = new DispatchTask(payload, id, owner, background, worker, name, makeKey, key, request, state);
    }

    @Override
    public void run() {
        task.call();
    }
}
