/*
 * Makes the three export target buttons act as one choice. Mode 0 selects email, mode 1 selects
 * saving to a directory, and any other mode selects sharing. The choice is also stored in
 * SELECTED_EXPORT_TARGET, and the view is refreshed. ExImportTask later reads these checked flags
 * to pick its target.
 */
package app.dialogs2;

import android.view.View;

import com.brideto.cashbox.view.eximport.ExImportActivity;

import app.settings3.SettingKey;

/**
 * "Export Target" clicked.
 */
final public class ExportTargetClickListener implements View.OnClickListener {
	public final ExImportActivity activity;
    public final int mode;

	public ExportTargetClickListener(ExImportActivity activity, int mode) {
		this.activity = activity;
        this.mode = mode;
	}

	@Override
	public void onClick(View view) {
		switch (mode) {
			case 0: {
				activity.emailTargetButton.setChecked(true);
				activity.saveTargetButton.setChecked(false);
				activity.shareTargetButton.setChecked(false);
				// The stored number is 1 for email, 2 for save and 3 for share.
				SettingKey.SELECTED_EXPORT_TARGET.setNumber(1L);
				activity.updateViewState();
				break;
			}
			case 1: {
				activity.emailTargetButton.setChecked(false);
				activity.saveTargetButton.setChecked(true);
				activity.shareTargetButton.setChecked(false);
				SettingKey.SELECTED_EXPORT_TARGET.setNumber(2L);
				activity.updateViewState();
				break;
			}
			default: {
				activity.emailTargetButton.setChecked(false);
				activity.saveTargetButton.setChecked(false);
				activity.shareTargetButton.setChecked(true);
				SettingKey.SELECTED_EXPORT_TARGET.setNumber(3L);
				activity.updateViewState();
				break;
			}
		}
	}
}
