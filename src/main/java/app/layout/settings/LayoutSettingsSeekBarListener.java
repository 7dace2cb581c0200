/*
 * Turns seek bar movement into stored layout settings: action 0 writes transparency and any other
 * action writes corner radius. The matching seek bar in the dialog then gets a new label built
 * from the stored value.
 */
package app.layout.settings;

import android.widget.SeekBar;

import app.helper.DbUtility;
import app.settings3.SettingKey;

import com.brideto.commonslib.view.SeekBarWithLabel;
import com.pepperm.cashbox.demo.R;

public final class LayoutSettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int action;
    public final LayoutSettingsDialog dialog;

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    public LayoutSettingsSeekBarListener(LayoutSettingsDialog layoutSettingsDialog, int action) {
        this.action = action;
        this.dialog = layoutSettingsDialog;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic progress changes are stored just like drags.
        // The label reads the setting back with getInt; for example, progress 12 gives the corner
        // radius text followed by " 12 px".
        if (this.action != 0) {
            SettingKey.CORNER_RADIUS.setLong((long) progress);
            SeekBarWithLabel seekBarWithLabel = this.dialog.cornerRadiusSeekBar;
            seekBarWithLabel.setLabel(DbUtility.getString(DbUtility.resources, R.string.lbl_adjustCornerRadius) + " " + SettingKey.CORNER_RADIUS.getInt() + " px");
            return;
        }
        SettingKey.TRANSPARENCY.setLong((long) progress);
        SeekBarWithLabel seekBarWithLabel2 = this.dialog.transparencySeekBar;
        seekBarWithLabel2.setLabel(DbUtility.getString(DbUtility.resources, R.string.lbl_adjustTransparency) + " " + SettingKey.TRANSPARENCY.getInt() + "%");
    }
}
