package scheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A node of the timeout queue that a watchdog PoolThread services. The nodes follow the head node
 * currentTask through next, in order of scheduledNanos; lock guards the queue and available is
 * signalled when it changes. The watchdog ends once it is handed the head itself, which
 * CashRegisterReportUtils.takeNextItem does after the queue stayed empty for TIMEOUT_NANOS.
 */
public class TaskScheduler {
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition available = lock.newCondition();
    /** How long the watchdog waits on an empty queue before it ends. */
    public static final long WAIT_MILLIS = TimeUnit.SECONDS.toMillis(60L);
    public static final long TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(WAIT_MILLIS);

    /** The head of the queue; null while no watchdog runs. */
    public static TaskScheduler currentTask;

    public TaskScheduler next;
    /** System.nanoTime() at which this node is due. */
    public long scheduledNanos;

    /** Runs when the node falls due; subclasses act on the timeout. */
    public void runTask() {
    }
}
