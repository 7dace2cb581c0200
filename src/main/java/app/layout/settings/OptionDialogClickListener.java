/*
 * Stores the choice made in the option dialog and then closes it. Actions 0 to 4 write a code into
 * LAYOUT_MODE and actions 5 to 7 write one into KEYBOARD_LAYOUT. Any other action dismisses
 * without writing a setting.
 */
package app.layout.settings;

import android.view.View;

import app.settings3.SettingKey;

public final class OptionDialogClickListener implements View.OnClickListener {
    public final int action;
    public final OptionDialog dialog;

    public OptionDialogClickListener(OptionDialog optionDialog, int action) {
        this.action = action;
        this.dialog = optionDialog;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        if (action == 0) {
            SettingKey.LAYOUT_MODE.setLong(0L);
            this.dialog.closeDialog();
        } else if (action == 1) {
            SettingKey.LAYOUT_MODE.setLong(10L);
            this.dialog.closeDialog();
        } else if (action == 2) {
            SettingKey.LAYOUT_MODE.setLong(20L);
            this.dialog.closeDialog();
        } else if (action == 3) {
            SettingKey.LAYOUT_MODE.setLong(40L);
            this.dialog.closeDialog();
        } else if (action == 4) {
            SettingKey.LAYOUT_MODE.setLong(30L);
            this.dialog.closeDialog();
        } else if (action == 5) {
            SettingKey.KEYBOARD_LAYOUT.setLong(10L);
            this.dialog.closeDialog();
        } else if (action == 6) {
            SettingKey.KEYBOARD_LAYOUT.setLong(11L);
            this.dialog.closeDialog();
        } else if (action == 7) {
            SettingKey.KEYBOARD_LAYOUT.setLong(12L);
            this.dialog.closeDialog();
        } else {
            this.dialog.dismiss();
        }
    }
}
