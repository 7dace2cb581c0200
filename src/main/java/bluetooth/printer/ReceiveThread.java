/*
 * Runs a low-priority poll loop that makes one read per request from the owner's streams.
 * startReceive picks statusIn for channel 1 and socketIn for any other value, clears data and
 * error, raises the priority and marks the job pending. The loop reads whatever is available into
 * data in one call and marks it complete; if the read throws, it closes port 1 for channel 1, or
 * ports 1 and 0 otherwise, and stores error -12. Flags change only under _owner.threadLock, and
 * callers poll isComplete before reading data or error.
 */
package bluetooth.printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;

import java.io.BufferedInputStream;

public final class ReceiveThread extends Thread {
    public final TcpManager _owner;

    public ErrorCodeException error = null;
    public int channel = 0;
    public boolean complete = true;
    /**
     * Valid only once complete is true; null after an error.
     */
    public byte[] data = null;

    public ReceiveThread(TcpManager owner) {
        super();

        _owner = owner;
        this.setPriority(Thread.MIN_PRIORITY);
    }

    public final boolean isComplete() {
        synchronized (_owner.threadLock) {
            return complete;
        }
    }

    public final void setComplete() {
        synchronized (_owner.threadLock) {
            this.setPriority(Thread.MIN_PRIORITY);
            complete = true;
            FileLogger.writeLog(2, "ReceiveThread", "ReceiveThread::setmComplete", "mComplete = " + complete);
        }
    }

    public final void startReceive(int channel) {
        synchronized (_owner.threadLock) {
            this.setPriority(Thread.NORM_PRIORITY);

            error = null;
            this.channel = channel;
            data = null;
            complete = false;

        }
    }

    @Override
    public final void run() {
        FileLogger.writeLog(0, "ReceiveThread", "run", null);

        while (_owner.active) {
            if (!isComplete()) {

                try {
                    BufferedInputStream input = channel == 1 ? _owner.statusIn : _owner.socketIn;

                    int available = input.available();

                    // With nothing available the request stays pending with no time limit, polling
                    // every 10 ms until data arrives or the owner goes inactive.
                    if (available > 0) {
                        data = new byte[available];
                        input.read(data);

                        setComplete();
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                        }
                    }
                } catch (Exception ex) {

                    FileLogger.writeLog(2, "ReceiveThread", "run", "Receive data failed.\n" + ex.getMessage());

                    if (channel == 1) {
                        _owner.closePort(channel);
                    } else {
                        _owner.closePort(1);
                        _owner.closePort(0);
                    }

                    error = new ErrorCodeException(-12, "Port closed.");

                    // Completing after an error wakes the poller, which then finds error set and
                    // data null.
                    setComplete();
                }
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
