package bluetooth.printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;

/**
 * Keeps a Bluetooth printer link up: while it is enabled (between connecting and disconnecting),
 * it checks the link once a second and connects the socket again when it was lost. It runs as
 * long as its connection is active and marks itself stopped when it ends.
 */
public final class BluetoothManager2 extends Thread {
    public static final long CHECK_INTERVAL_MS = 1000L;

    public final BluetoothConnection owner;
    public volatile boolean enabled;
    public volatile boolean stopped;

    public BluetoothManager2(BluetoothConnection owner) {
        this.owner = owner;
        this.setPriority(Thread.MIN_PRIORITY);
    }

    /** Enables or disables the checks of thread; a null thread is ignored. */
    public static void setActive(BluetoothManager2 thread, boolean enabled) {
        if (thread != null) {
            thread.enabled = enabled;
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (owner.active) {
                try {
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // woken by setActive; the loop checks the new state
                }
                if (enabled && owner.active && !owner.waitingReconnect) {
                    try {
                        owner.reconnectOnState(12, "keepAlive");
                    } catch (ErrorCodeException e) {
                        FileLogger.writeLog(2, "BluetoothManager", "keepAlive", e.getMessage());
                    }
                }
            }
        } finally {
            stopped = true;
        }
    }
}
