/*
 * Holds everything one result delivery needs from construction on, so the delivery can be handed
 * to another thread as a Runnable and run later with exactly the arguments it was built with.
 */
package core;

import app.PersistableState;
import app.connection.RowLayout;
import app.dispatch.AbstractDispatcher;
import app.dispatch.DispatchTask;
import app.dispatch.JobRequest;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Delivers a request's result while holding the dispatcher's lock, the same delivery that runs
 * synchronized on a plain monitor.
 */
public final class LockedDelivery implements Runnable {
    public final ReentrantLock lock;
    public final AbstractDispatcher dispatcher;
    public final JobRequest request;
    public final PersistableState state;
    public final Object data;
    public final RowLayout callback;

    public LockedDelivery(ReentrantLock lock, AbstractDispatcher dispatcher, JobRequest request, PersistableState state, Object data, RowLayout callback) {
        this.lock = lock;
        this.dispatcher = dispatcher;
        this.request = request;
        this.state = state;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        lock.lock();
        // The lock is taken before the try and released in finally, so an exception from invoke
        // cannot leave it held and block every later delivery waiting on the same lock.
        try {
            new DispatchTask(dispatcher, request, state, data, callback, 0).invoke();
        } finally {
            lock.unlock();
        }
    }
}
