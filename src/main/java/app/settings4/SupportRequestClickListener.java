/*
 * Handles the two buttons of SupportRequestActivity: send and cancel. Sending first checks the
 * entered email address. It then locks both buttons and shows an indeterminate wait dialog. Next
 * it reads system memory info and builds a SupportRequestSendTask from activity strings and
 * fields. An ActivityResultHandler is attached to that task before it starts. Cancelling sets
 * result code 0 and finishes the activity.
 */
package app.settings4;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import com.brideto.cashbox.view.basicsettings.SupportRequestActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;

import app.async.BaseAsyncTask;
import app.handlers.ActivityResultHandler;
import app.log.AppLogger;
import app.model.tse.SimpleAlertDialog;
import app.settings3.BrandConfig;
import app.ui.helpers.AppUtils;

public final class SupportRequestClickListener implements View.OnClickListener {

    /**
     * Create a listener for the given support request activity.
     */
    public SupportRequestClickListener(SupportRequestActivity parent, int viewId) {
        this.viewId = viewId;
        this.parent = parent;
    }

    /**
     * Identify the support request action handled by this listener.
     */
    public final int viewId;
    /**
     * Activity whose controls are operated by this listener.
     */
    public final SupportRequestActivity parent;

    /**
     * Dispatch the support request option selected by the user.
     */
    @Override 
    public final void onClick(View view) {
        switch (viewId) { 

            case 0:

                // This is only a rough format test: the text must be at least four characters long
                // and contain "@". For example, "a@b" (3 chars) and "abcd" (no @) are rejected,
                // while "ab@c" passes. On rejection the method returns before any button is
                // disabled.
                if (parent.emailEditText.getText().length() < 4 || !parent.emailEditText.getText().toString().contains("@")) {
                    AppUtils.showToast(parent, R.string.txt_supportRequestHint2);
                    return;
                }
                
                // The buttons stay disabled here; nothing in this method re-enables them.
                parent.sendButton.setEnabled(false);
                parent.cancelButton.setEnabled(false);

                SimpleAlertDialog resultDialog = new SimpleAlertDialog(parent);
                resultDialog.setProgressVisible(false);
                resultDialog.setIndeterminateVisible(true);
                resultDialog.setTitle(R.string.lbl_wait);
                resultDialog.setMessageResource(R.string.lbl_sendingEmail);
                resultDialog.show();

                // Stays null if the system service is missing or the query throws; the task then
                // reports the system memory pair as "-1 / -1 MB".
                ActivityManager.MemoryInfo memoryInfo = null;
                
                try { 
                    ActivityManager activityManager = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) { 
                        memoryInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memoryInfo);
                    }
                } catch (Exception ex) { 
                    AppLogger.wtfException("SupportRequestActivity.onSendBtnClick: Error while getting system stats.", ex);
                }

                // Log files are looked for in a "logs" folder under the app's private files
                // directory.
                File logDirectory = new File(parent.getFilesDir(), "logs");
                BaseAsyncTask task = new SupportRequestSendTask(
                    memoryInfo, logDirectory, parent.getString(R.string.txt_supportRequestEmailBody),
                    parent.getString(R.string.txt_supportRequestEmailBody_deviceinfo), parent.emailEditText.getText().toString(),
                    parent.getString(R.string.lbl_supportRequest) + " " + parent.getString(BrandConfig.APP_NAME_RES),
                    parent.messageEditText.getText().toString()
                );

                // The handler receives the activity, the wait dialog and the value 2; it is added
                // before execute() starts the task.
                task.addCallback(new ActivityResultHandler(parent, resultDialog, 2));
                task.execute();
                break;

            default:
                // 0 equals Activity.RESULT_CANCELED.
                parent.setResult(0);
                
                parent.finish();
                break;
        }
    }
}
