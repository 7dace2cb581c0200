/*
 * Clears the main activity's command adapters when a setting changes. It holds the activity only
 * through a weak reference, so this listener does not keep it alive; if the activity is already
 * gone, a warning is logged instead.
 */
package app.cashbox.ui;

import com.brideto.cashbox.view.main.MainActivity;

import java.lang.ref.WeakReference;

import app.log.AppLogger;
import app.settings3.Action;

public final class MainActivitySettingsListener implements Action {
    public final WeakReference activityRef;

    public MainActivitySettingsListener(MainActivity mainActivity) {
        this.activityRef = new WeakReference<>(mainActivity);
    }

    @Override
    public final void perform() {
        MainActivity mainActivity = (MainActivity) this.activityRef.get();
        if (mainActivity == null) {
            AppLogger.warn("MainActivity.BasicSettingsListener.onValueChanged: activity reference is null.");
        } else {
            mainActivity.clearCommandAdapters();
        }
    }
}
