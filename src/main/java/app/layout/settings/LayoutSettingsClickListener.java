/*
 * Handles taps on the layout settings dialog's buttons, choosing what to do from a fixed action
 * number given at construction. Actions 1 to 4 prepare the dialog's layout editor and switch it to
 * layout modes 2 to 5. Actions 5 to 7 open a command selection dialog for one of three command
 * lists. Action 0 backs out of an editor mode or closes the dialog, and any other number opens an
 * OptionDialog.
 */
package app.layout.settings;

import android.view.View;

import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;
import app.settings3.SettingKey;

import com.pepperm.cashbox.demo.R;

public final class LayoutSettingsClickListener implements View.OnClickListener {
    public final int action;
    public final LayoutSettingsDialog dialog;

    /**
     * The dialog supplies the layoutEditor and setLayoutMode used below, so its onCreate must have
     * finished before any click arrives.
     */
    public LayoutSettingsClickListener(LayoutSettingsDialog layoutSettingsDialog, int action) {
        this.action = action;
        this.dialog = layoutSettingsDialog;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        // setLayoutMode returns false only when mode 1 is already current, and only then is the
        // dialog dismissed. From an editor mode, the first press returns to the menu face instead.
        if (action == 0) {
            if (!this.dialog.setLayoutMode(1)) {
                this.dialog.dismiss();
            }
        } else if (action == 1) {
            // The editor calls run before setLayoutMode even when the mode is unchanged. Actions 1
            // and 2 pass false to updatePreviewVisibility, while actions 3 and 4 pass true.
            this.dialog.layoutEditor.showSizeInfo();
            this.dialog.layoutEditor.updatePreviewVisibility(false);
            this.dialog.setLayoutMode(2);
        } else if (action == 2) {
            this.dialog.layoutEditor.showSizeInfo();
            this.dialog.layoutEditor.updatePreviewVisibility(false);
            this.dialog.setLayoutMode(3);
        } else if (action == 3) {
            this.dialog.layoutEditor.showSizeInfo();
            this.dialog.layoutEditor.updatePreviewVisibility(true);
            this.dialog.setLayoutMode(4);
        } else if (action == 4) {
            this.dialog.layoutEditor.showSizeInfo();
            this.dialog.layoutEditor.updatePreviewVisibility(true);
            this.dialog.setLayoutMode(5);
        } else if (action != 5) {
            CommandSelectionDialog commandSelectionDialog;
            if (action == 6) {
                commandSelectionDialog = new CommandSelectionDialog(this.dialog.getContext(), SettingKey.COMMAND_LIST2_HIDE_INACTIVE.getBoolean(), SettingKey.COMMAND_LIST2.getString(), new ClockDispatcher(15));
                commandSelectionDialog.setTitle(R.string.lbl_adjustCommandList2);
                commandSelectionDialog.show();
            } else if (action != 7) {
                OptionDialog optionDialog = new OptionDialog(this.dialog.getContext());
                optionDialog.show();
            } else {
                commandSelectionDialog = new CommandSelectionDialog(this.dialog.getContext(), SettingKey.COMMAND_LIST3_HIDE_INACTIVE.getBoolean(), SettingKey.COMMAND_LIST3.getString(), new SettingsDispatcher(15));
                commandSelectionDialog.setTitle(R.string.lbl_adjustCommandList3);
                commandSelectionDialog.show();
            }
        } else {
            // Action 5 edits the first command list, pairing its hide-inactive flag and stored
            // list with a DisplayDispatcher. Lists 2 and 3 use a ClockDispatcher and a
            // SettingsDispatcher instead.
            CommandSelectionDialog commandSelectionDialog2 = new CommandSelectionDialog(this.dialog.getContext(), SettingKey.COMMAND_LIST1_HIDE_INACTIVE.getBoolean(), SettingKey.COMMAND_LIST1.getString(), new DisplayDispatcher(15));
            commandSelectionDialog2.setTitle(R.string.lbl_adjustCommandList1);
            commandSelectionDialog2.show();
        }
    }
}
