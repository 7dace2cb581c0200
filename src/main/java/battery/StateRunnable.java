package battery;

import android.util.Log;

/**
 * Hands a state change from a broadcast receiver to the thread of the handler it is posted to.
 * Kind 1 is a battery change (flag: the device runs on battery); nothing in the app keeps the
 * battery state, so the change is logged there.
 */
public final class StateRunnable implements Runnable {
    public final int kind;
    public final Object source;
    public final boolean flag;

    public StateRunnable(int kind, Object source, boolean flag) {
        this.kind = kind;
        this.source = source;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                Log.d("BatteryMonitor", flag ? "running on battery" : "plugged in");
                break;
            default:
                throw new IllegalStateException("unknown state kind " + kind);
        }
    }
}
