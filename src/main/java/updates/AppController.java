package updates;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import java.lang.ref.WeakReference;

import app.log.AppLogger;
import app.softwareupdate.SoftwareUpdateListener;
import startup.DialogResult;

/**
 * Answers the mandatory software update that the application start asks for. Once the update is
 * accepted or done, the exit activity installs it and the start screen closes; when it is
 * declined, the start goes on to the next screen.
 */
public final class AppController implements SoftwareUpdateListener {
    public final WeakReference<ApplicationStartActivity> activityRef;
    public final DialogResult dialogResult;

    public AppController(ApplicationStartActivity activity, DialogResult dialogResult) {
        this.activityRef = new WeakReference<>(activity);
        this.dialogResult = dialogResult;
    }

    @Override
    public void onUpdateAccepted() {
        AppLogger.warn("AppInit.softwareUpdateListener: update accepted.");
        closeStartScreen();
    }

    @Override
    public void onUpdateDeclined() {
        AppLogger.warn("AppInit.softwareUpdateListener: update declined, continue start.");
        dialogResult.finish();
    }

    @Override
    public void onUpdateFinished() {
        AppLogger.warn("AppInit.softwareUpdateListener: update finished.");
        closeStartScreen();
    }

    private void closeStartScreen() {
        ApplicationStartActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
