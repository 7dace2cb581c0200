/*
 * Handles the text size controls of an EditDialog. Mode 0 raises the stored text size setting by
 * one, and mode 1 lowers it by one. After either change the dialog's key adapter is bound again so
 * the new size is used. Any other mode closes the dialog.
 */
package app.dialogs2;

import android.view.View;

import app.settings3.SettingKey;

// preset text size
final public class TextSizeClickListener implements View.OnClickListener {
    public final EditDialog owner;
    public final int mode;

    public TextSizeClickListener(EditDialog owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }


    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                SettingKey.ACCOUNTING_SIMULATION_TEXTSIZE.setNumber(
                        SettingKey.ACCOUNTING_SIMULATION_TEXTSIZE.getNumber() + 1);
                // Rebinding reads the setting again, so the change shows up right away.
                EditDialog.bindKeyAdapter(owner);
                break;
            }
            case 1: {
                SettingKey.ACCOUNTING_SIMULATION_TEXTSIZE.setNumber(
                        SettingKey.ACCOUNTING_SIMULATION_TEXTSIZE.getNumber() - 1);
                EditDialog.bindKeyAdapter(owner);
                break;
            }
            default: {
                owner.dismiss();
            }
        }
    }
}
