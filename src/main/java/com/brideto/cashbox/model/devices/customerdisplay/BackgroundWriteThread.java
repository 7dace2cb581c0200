/*
 * Drains the H14 display driver's shared data queue on a background thread, taking one byte array
 * per pass under the driver's queue lock. The write happens outside the lock, so it does not hold
 * up other users of the lock. The thread idles 200 ms only when the queue is empty and runs until
 * stopRequested is set.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import app.files2.Utility;
import app.log.AppLogger;

public final class BackgroundWriteThread extends Thread {

    public final CustomerDisplayDriverNativeH14 displayDriver;

    public BackgroundWriteThread(final CustomerDisplayDriverNativeH14 displayDriver) {
        super();
        this.displayDriver = displayDriver;
    }

    // set to stop the thread
    public volatile boolean stopRequested = false;

    @Override
    public void run() {
        do {
            try {
                boolean isEmptyQueue;
                byte[] data = null;
                synchronized (CustomerDisplayDriverNativeH14.getDataQueueLock()) {
                    if (CustomerDisplayDriverNativeH14.getDataQueue(displayDriver).size() > 0) {
                        data = (byte[]) CustomerDisplayDriverNativeH14.getDataQueue(displayDriver).get(0);
                        CustomerDisplayDriverNativeH14.getDataQueue(displayDriver).remove(0);
                    }
                    // Emptiness is measured after the removal. With three items queued the loop
                    // runs again without sleeping; with one, it writes that item and then sleeps.
                    isEmptyQueue = (CustomerDisplayDriverNativeH14.getDataQueue(displayDriver).size() == 0);
                }
                if (data != null) {
                    // DO LONG RUNNING WRITE TASK HERE
                    displayDriver.writeReadData(data, 0, false);
                }
                if (isEmptyQueue)
                    Utility.sleepMillis(200);
            } catch (Throwable t) {
                // A failed pass does not end the thread; the loop goes on with the next item.
                aavax.xml.stream.a_2.x(t, new StringBuilder("CustomerDisplayDriverNativeH14 "), " ", "Speedy");
            }
        } while (!stopRequested);
        stopRequested = false;
        AppLogger.warnTagged("Speedy", "CustomerDisplayDriverNativeH14.BackgroundTask: stop thread. Bye!");
    }

}
