package startup;

import android.content.Intent;

import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MainActivity;

import java.lang.ref.WeakReference;

/**
 * The end of the application start: once the start-up work is finished (finish) and no start-up
 * dialog waits for the user any more, the start screen hands over to the main screen.
 * A dialog that is shown clears handled; when it is dismissed, done is set and proceed called.
 */
public final class DialogResult {

    public final WeakReference<ApplicationStartActivity> activityRef;
    /** False while a start-up dialog waits for the user. */
    public boolean handled = true;
    /** Set when the last shown start-up dialog was dismissed. */
    public boolean done = false;
    private boolean finished = false;
    private boolean mainScreenOpened = false;

    public DialogResult(ApplicationStartActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** The start-up work has finished. */
    public void finish() {
        finished = true;
        openMainScreenWhenReady();
    }

    /** A start-up dialog was dismissed. */
    public void proceed() {
        if (done) {
            handled = true;
        }
        openMainScreenWhenReady();
    }

    private void openMainScreenWhenReady() {
        ApplicationStartActivity activity = activityRef.get();
        if (!finished || !handled || mainScreenOpened || activity == null || activity.isFinishing()) {
            return;
        }
        // The start-up dialogs clear their field on the activity when they close.
        if (activity.storagePermissionDialog != null || activity.locationPermissionDialog != null) {
            return;
        }
        mainScreenOpened = true;
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
