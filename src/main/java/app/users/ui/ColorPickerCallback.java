/*
 * Copies changes from the image and color panels onto the selected user, reading both panels
 * through the activity's public fields.
 */
package app.users.ui;

import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;

import app.colorpicker.ColorPickedListener;

import app.imagepicker.PanelCallback;

public final class ColorPickerCallback implements PanelCallback, ColorPickedListener {
    private final UsersActivity activity;

    public ColorPickerCallback(final UsersActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onImageChanged() {
        // update the image path of the user
        activity.currentUser.setImagePath(activity.imageView.getImagePath());
        activity.refreshList();
        activity.updateView();
    }

    /**
     * Clears colorView.colorChanged and stores the color as formatted by
     * ColorPickerPanelView.formatColor. Unlike onImageChanged, it does not refresh the list or the
     * view.
     */
    @Override
    public void onColorPicked() {
        // update the background color of the user
        activity.colorView.colorChanged = false;
        activity.currentUser.setBgColor(ColorPickerPanelView.formatColor(activity.colorView.color));
    }
}
