/*
 * Turns seek bar movement into a permission value. While the user drags, progress is rounded to
 * the nearest option, 100 units per option, and that option's code is stored as the value and
 * shown in the label. On release, the thumb snaps to that step.
 */
package app.ui.usergroups;

import app.group.PermissionAction;
import app.group.UserPermission;

import android.widget.SeekBar;
import android.widget.TextView;

public final class PermissionSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final UserPermission permission;
    public final TextView valueLabel;

    public PermissionSeekBarListener(UserPermission permission, TextView valueLabelTextview) {
        this.permission = permission;
        this.valueLabel = valueLabelTextview;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
        // This skips progress changes made in code, such as the initial setProgress in getView and
        // the snap in onStopTrackingTouch, so only user drags change the permission.
        if (!fromUser) {
            return;
        }
        // Math.round rounds halves up: progress 149 gives step 1, and 150 gives step 2.
        final int step = Math.round(progress / 100f);
        PermissionAction action = permission.getOptions()[step];
        permission.setValue(action.code);
        String description = permission.getValueText(seekBar.getContext());
        valueLabel.setText(description);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // snap-to-fit
        int progressX = (int) (Math.round(seekBar.getProgress() / 100f) * 100f);
        seekBar.setProgress(progressX);
    }

}
