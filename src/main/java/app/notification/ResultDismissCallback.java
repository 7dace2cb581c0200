/*
 * Reports the Message2 returned by a background task as a toast and then closes the wait dialog
 * that was shown while the task ran; modes 0, 1 and any other value run the same steps.
 */
package app.notification;

import android.content.Context;

import app.async.ResultCallback;
import app.files2.Message2;
import app.model.tse.SimpleAlertDialog;
import app.ui.helpers.AppUtils;

/**
 * The context is used for toasts and the dialog is dismissed once a result arrives.
 */
public final class ResultDismissCallback implements ResultCallback {
    public final int mode;
    public final Context context;
    public final SimpleAlertDialog dialog;

    public ResultDismissCallback(Context context, SimpleAlertDialog dialog, int mode) {
        this.mode = mode;
        this.context = context;
        this.dialog = dialog;
    }

    /**
     * Warnings and errors always show a toast with 0 passed as the duration; other messages show
     * for 2500 only when their text is non-empty, so an empty info message shows nothing. The
     * dialog is dismissed in every case.
     */
    @Override
    public final void onResult(Object result, boolean hasErrorMessage) {
        switch (this.mode) {
            case 0: {
                Message2 result2 = (Message2)result;
                if (result2.isWarningOrError()) {
                    AppUtils.showMessageToast(this.context, result2, 0);
                } else if (!result2.text.isEmpty()) {
                    AppUtils.showMessageToast(this.context, result2, 2500);
                }
                this.dialog.dismiss();
                return;
            }
            case 1: {
                Message2 result2 = (Message2)result;
                if (result2.isWarningOrError()) {
                    AppUtils.showMessageToast(this.context, result2, 0);
                } else if (!result2.text.isEmpty()) {
                    AppUtils.showMessageToast(this.context, result2, 2500);
                }
                this.dialog.dismiss();
                return;
            }
        }
        // Reached for any mode other than 0 and 1, with the same handling.
        Message2 result2 = (Message2)result;
        if (result2.isWarningOrError()) {
            AppUtils.showMessageToast(this.context, result2, 0);
        } else if (!result2.text.isEmpty()) {
            AppUtils.showMessageToast(this.context, result2, 2500);
        }
        this.dialog.dismiss();
    }
}
