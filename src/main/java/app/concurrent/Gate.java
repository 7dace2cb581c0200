package app.concurrent;

/**
 * A gate that holds work while it is active. Callers synchronize on the gate; deactivating it
 * wakes the threads that wait on it.
 */
public final class Gate {
    public boolean active;

    public synchronized void deactivate() {
        this.active = false;
        notifyAll();
    }
}
