package payment.driver;

import android.content.ComponentName;

import java.util.LinkedList;

/**
 * Lets one service component through at a time: the component bound last, the one whose
 * connection is being set up, and the work waiting for a component. The manager that owns the
 * gate is kept with it.
 */
public final class ComponentGate {
    public final Object manager;
    public final LinkedList queue = new LinkedList();
    public ComponentName boundName;
    public ComponentName pendingName;

    public ComponentGate(Object manager) {
        this.manager = manager;
    }

    public final synchronized ComponentName getPendingName() {
        return pendingName;
    }

    /** Takes the given queued item off the queue and runs it when it is work; null does nothing. */
    public final void dispatchNext(Object item) {
        if (item == null) {
            return;
        }
        synchronized (this) {
            queue.remove(item);
        }
        if (item instanceof Runnable) {
            ((Runnable) item).run();
        }
    }
}
