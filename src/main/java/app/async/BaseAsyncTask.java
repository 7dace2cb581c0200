/*
 * Base for background jobs. Subclasses supply the work in doInBackground, and each instance wraps
 * one BackgroundTask that execute submits to a single pool shared by all instances. Callbacks and
 * listeners go into copy-on-write lists, so they can be added from any thread even while another
 * thread iterates them.
 */
package app.async;

import com.brideto.cashbox.model.devices.customerdisplay.BackgroundTask;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseAsyncTask {

    public static final ThreadPoolExecutor executor;
    public final BackgroundTask task;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList callbacks = new CopyOnWriteArrayList<>();

    static {
        FallbackExecutor fallbackExecutor = new FallbackExecutor();
        // A SynchronousQueue holds no waiting tasks. Once 20 threads are busy, each further
        // submission is rejected and handed to FallbackExecutor rather than queued. Idle threads
        // above the one core thread end after 5 seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 20, 5L, TimeUnit.SECONDS, new SynchronousQueue());
        pool.setRejectedExecutionHandler(fallbackExecutor);
        executor = pool;
    }

    public BaseAsyncTask() {
        this.task = new BackgroundTask(5, this);
    }

    public abstract Object doInBackground();

    public final void addCallback(ResultCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Adds rather than replaces, so callbacks registered earlier stay registered.
     */
    public final void setResultCallback(ResultCallback callback) {
        addCallback(callback);
    }

    public final void addListener(Consumer2 listener) {
        listeners.add(listener);
    }

    public final void cancel() {
        task.cancel(true);
    }

    public final void publishProgress(Object progress) {
        task.publish(progress);
    }

    public final void execute() {
        // The background work takes no arguments, so an empty parameter array is passed.
        Void[] params = new Void[0];
        task.executeOnExecutor(executor, params);
    }

    public final void start() {
        execute();
    }
}
