package app.data;

/**
 * Holds the lock that guards a dispatcher's deliveries: a ReentrantLock, or a plain monitor
 * object.
 */
public final class LockHolder {
    public final Object lock;

    public LockHolder(Object lock) {
        this.lock = lock;
    }
}
