/*
 * TimerTask that runs one of three delayed actions chosen by mode, on the Timer's own thread.
 */
package app.model.tse;

import app.log.AppLogger;

import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.commonslib.view.ToastMsgActivity;

import java.util.TimerTask;

public final class DelayedTask extends TimerTask {
    public final int mode;
    public final Object target;

    public DelayedTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 is what AlertDialog.dismissAfter schedules; result 2 lets callers tell a
                // timed close from a button press.
                AlertDialog alertDialog = (AlertDialog) this.target;
                alertDialog.result = 2;
                alertDialog.dismiss();
                return;
            case 1:
                ToastMsgActivity.closeWithoutView((ToastMsgActivity) this.target);
                return;
            default:
                // Any mode other than 0 and 1 is taken as the exit activity's sync timeout and
                // finishes it without waiting.
                AppLogger.error("ApplicationExitActivity.shutdownSync: sync listener timeout happened after 15000 ms. Finish without waiting for sync response!");
                ((ApplicationExitActivity) this.target).performFinish();
                return;
        }
    }
}
