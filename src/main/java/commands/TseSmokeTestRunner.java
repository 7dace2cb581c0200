package commands;

import android.app.Activity;

/**
 * TSE smoke test. While running is set, the background task of kind 6 creates and pays a receipt
 * every five seconds and reports failed signatures in a toast on activity.
 */
public final class TseSmokeTestRunner {
    public volatile boolean running;
    public Activity activity;
}
