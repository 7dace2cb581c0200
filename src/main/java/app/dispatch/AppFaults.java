package app.dispatch;

import java.util.function.Consumer;

import app.log.AppLogger;

/** Where the formatting and dispatch code reports its faults: the app log. */
public final class AppFaults {
    public static final Consumer<Throwable> reporter =
            fault -> AppLogger.wtfException("AppFaults: " + fault.getMessage(), fault);

    private AppFaults() {
    }
}
