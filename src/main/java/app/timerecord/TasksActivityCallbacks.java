/*
 * Bundles the sync, image panel, color picker and selection callbacks of a tasks screen into one
 * object that writes changes to the screen's current task. Color and image changes update the
 * task, and sync event 6 reloads the adapter. A selection button shows a waiting dialog before
 * connecting with the service account.
 */
package app.timerecord;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Cashbox;
import app.colorpicker.ColorPickerCallback;
import app.dialogs.ResultConsumer;
import app.imagepicker.PanelCallback;
import app.model.tse.SimpleAlertDialog;
import app.notification.SelectionCallback;
import app.sync.SyncListener;

public final class TasksActivityCallbacks implements SyncListener, PanelCallback, ColorPickerCallback, SelectionCallback {
    public final TasksActivity activity;

    public TasksActivityCallbacks(TasksActivity tasksActivity) {
        this.activity = tasksActivity;
    }

    @Override
    public final void onColorChanged() {
        TasksActivity tasksActivity = this.activity;
        ColorPickerPanelView colorView = tasksActivity.colorView;
        // The panel's selected flag is cleared and the color is stored as formatColor renders it;
        // unlike image changes, the list is not refreshed here.
        colorView.selected = false;
        tasksActivity.currentTask.setColor(ColorPickerPanelView.formatColor(colorView.color));
    }

    @Override
    public final void onImageChanged() {
        TasksActivity tasksActivity = this.activity;
        tasksActivity.currentTask.setImagePath(tasksActivity.imageView.getImagePath());
        tasksActivity.refreshList();
        tasksActivity.updateViews();
    }

    @Override
    public final void onSyncEvent(int i) {
        TasksActivity tasksActivity = this.activity;
        int i2 = TasksActivity.DEFAULT_FLAGS;
        // Any other event code is ignored.
        if (i == 6) {
            tasksActivity.reloadAdapter();
        }
    }

    @Override
    public final void onButtonSelected(SelectionButtonWithLabel selectionButtonWithLabel) {
        TasksActivity tasksActivity = this.activity;
        int i = TasksActivity.DEFAULT_FLAGS;
        // The indeterminate dialog is shown before the connect call, and both the dialog and the
        // button are handed to the ResultConsumer.
        SimpleAlertDialog simpleAlertDialog = new SimpleAlertDialog(tasksActivity);
        simpleAlertDialog.setIndeterminateVisible(true);
        simpleAlertDialog.setMessageResource(R.string.lbl_waitForResponse);
        simpleAlertDialog.show();
        Cashbox.connectWithServiceAccount(tasksActivity, new ResultConsumer((Object) tasksActivity, simpleAlertDialog, selectionButtonWithLabel, 1));
    }
}
