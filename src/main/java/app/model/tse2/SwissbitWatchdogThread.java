/*
 * Keeps a Swissbit TSE connection alive on a background thread that runs a pass every two seconds
 * until running is cleared or the thread stops itself. Each pass reconnects, rewrites a small file
 * in the TSE directory and checks the TSE state, and at most every 25 minutes it updates the TSE
 * time. The service and driver are held through weak references, so the thread does not keep them
 * alive. When the driver is gone, or no TSE is present and automatic shutdown is on, it asks the
 * service to stop and leaves the loop. It then disconnects the driver if it is still reachable.
 */
package app.model.tse2;

import app.log.AppLogger;
import time.DateTime;

import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit_WatchdogService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SwissbitWatchdogThread extends Thread {
    /**
     * Cleared from outside to end the loop; it is read once per pass, so the current pass and its
     * two-second sleep finish before the thread exits.
     */
    public final AtomicBoolean running = new AtomicBoolean(true);
    public final WeakReference<TSEDriver_Swissbit_WatchdogService> serviceRef;
    public final WeakReference<TSEDriver_Swissbit> driverRef;
    public Path dummyFile = null;
    /**
     * Starts at time 0, so on the first pass the delta is far above 25 minutes and the TSE time is
     * always set.
     */
    public DateTime lastTseTime = new DateTime(0);

    public SwissbitWatchdogThread(final TSEDriver_Swissbit_WatchdogService service, final TSEDriver_Swissbit driver) {
        this.serviceRef = new WeakReference<>(service);
        this.driverRef = new WeakReference<>(driver);
    }

    @Override
    public final void run() {
        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: thread started!");
        while( running.get() ) {
            TSEDriver_Swissbit driver = driverRef.get();
            if (driver != null) {
                try {
                    driver.connect(false);
                    if (driver.isAutomaticallyShutdownIfNoTSE() && !driver.isWormStoreExisting()) {
                        AppLogger.error("TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: no TSE connected. isAutomaticallyShutdownIfNoTSE=true. Stop watchdog!");
                        TSEDriver_Swissbit_WatchdogService service = serviceRef.get();
                        if (service != null) {
                            service.stopSelf();
                        }
                        break;
                    } else {
                        File dir = driver.getTseDirectory();
                        // The path is resolved only once; while the driver has no directory it
                        // stays null and is tried again on the next pass.
                        if (dummyFile == null) {
                            if (dir != null) {
                                dummyFile = dir.toPath().resolve("TSE_DUMMY_FILE");
                            }
                        }
                        if (dummyFile != null) {
                            // Rewritten with the same four bytes on every pass, replacing any
                            // earlier content.
                            Files.write(dummyFile, new byte[]{0x0F, 0x0F, 0x0F, 0x0F}, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                        }
                        driver.checkTseState();
                        DateTime nowTime = new DateTime();
                        // Worked case: last update at 10:00:00 and now 10:20:00 gives 1,200,000
                        // ms, so no update; at 10:25:01 it is 1,501,000 ms and the time is set.
                        // 1500000 ms is 25 × 60 × 1000.
                        final long deltaTime = nowTime.timeInMillis - lastTseTime.timeInMillis;
                        // update the TSE time every 25 minutes or when the clock went backwards
                        if (deltaTime > 1500000L || deltaTime < 0) {
                            AppLogger.warn("TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: update TSE time.");
                            driver.updateTseTime();
                            lastTseTime = nowTime;
                        }
                    }

                } catch (Exception e) {
                    // A failure in any step of a pass is only logged; the loop carries on and
                    // tries again after the sleep.
                    AppLogger.errorException("TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: general error.", e);
                }
                try {
                    // An interrupt only cuts the sleep short; the loop keeps going until running
                    // is false.
                    sleep(2000);
                } catch (final InterruptedException e) {
                    /* ignored */
                }
            } else {
                AppLogger.error("TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: no driver!");
                TSEDriver_Swissbit_WatchdogService service = serviceRef.get();
                if( service != null ) {
                    service.stopSelf();
                }
                break;
            }
        }
        // Reached after running is cleared or after either break.
        TSEDriver_Swissbit driver = driverRef.get();
        if( driver != null ) {
            driver.disconnect();
        }
        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: thread stopped.");
    }
}
