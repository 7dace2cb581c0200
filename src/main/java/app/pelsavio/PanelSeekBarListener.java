/*
 * Forwards every progress change of the panel's opacity seek bar to the image as its transparency
 * and redraws the image.
 */
package app.pelsavio;

import android.widget.SeekBar;

public final class PanelSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final ImageEditOverlay panel;

    public PanelSeekBarListener(ImageEditOverlay panel) {
        this.panel = panel;
    }

    /**
     * Runs for user drags and for programmatic changes alike, because the fromUser flag is
     * ignored; the label is refreshed before the image takes the new value.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        ImageEditOverlay panel = this.panel;
        panel.updateOpacityLabel();
        panel.image.setTransparency(i);
        panel.image.refresh();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
