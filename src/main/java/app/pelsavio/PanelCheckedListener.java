/*
 * Reacts to the two check toggles of an image edit panel. Action 0 switches dragging of the
 * panel's image and shows or hides the opacity bar and its label. Any other action switches the
 * image border. Both paths redraw the image.
 */
package app.pelsavio;

import android.view.View;
import android.widget.CompoundButton;

public final class PanelCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final int actionId;

    public final ImageEditOverlay panel;

    public PanelCheckedListener(ImageEditOverlay panel, int actionId) {
        this.actionId = actionId;
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ImageEditOverlay panel = this.panel;
        switch (actionId) {
            case 0:
                panel.image.setDragEnabled(isChecked);
                panel.image.refresh();
                View opacityBar = panel.opacityBar;
                View opacityLabel = panel.opacityLabel;
                // Visibility follows the panel's own switch view, read through isChecked(false),
                // rather than the isChecked argument; the label and the bar always change
                // together.
                if (panel.switchView.isChecked(false)) {
                    opacityLabel.setVisibility(View.VISIBLE);
                    opacityBar.setVisibility(View.VISIBLE);
                } else {
                    opacityLabel.setVisibility(View.GONE);
                    opacityBar.setVisibility(View.GONE);
                }
                return;
            default:
                panel.image.setBorderVisible(isChecked);
                panel.image.refresh();
        }
    }
}
