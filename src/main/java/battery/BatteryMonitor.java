package battery;

import android.os.Handler;

/**
 * Watches whether the device runs on battery; the broadcast receiver hands each change to its
 * handler.
 */
public final class BatteryMonitor {
    public final Handler handler;

    public BatteryMonitor(Handler handler) {
        this.handler = handler;
    }
}
