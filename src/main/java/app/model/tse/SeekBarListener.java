/*
 * Seek bar listener with two roles chosen by mode. Mode 0 wraps a SeekBarWithLabel and forwards
 * all three callbacks to that view's own seekBarChangeListener when one is set. Any other mode
 * serves a BasicSettingsMiscFragment: it ignores progress changes and touch start. When a drag
 * ends, it saves the settings and plays the success or error sound for the matching volume bar.
 */
package app.model.tse;

import android.widget.SeekBar;

import app.settings4.BasicSettingsMiscFragment;
import analytics.Sounds;

import com.brideto.commonslib.view.SeekBarWithLabel;
import com.pepperm.cashbox.demo.R;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final Object target;
    public final int mode;

    public SeekBarListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private void forwardProgress(SeekBar seekBar, int progress, boolean fromUser) {
    }

    private void forwardTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                SeekBarWithLabel swl = (SeekBarWithLabel) this.target;
                // User-made changes set the view's programmaticProgress flag before the listener
                // is told; other changes leave the flag as it was.
                if (fromUser) {
                    swl.programmaticProgress = true;
                }
                // With no listener set on the wrapped view, every callback is simply dropped.
                if (swl.seekBarChangeListener != null) {
                    swl.seekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                SeekBarWithLabel swl = (SeekBarWithLabel) this.target;
                if (swl.seekBarChangeListener != null) {
                    swl.seekBarChangeListener.onStartTrackingTouch(seekBar);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                SeekBarWithLabel swl = (SeekBarWithLabel) this.target;
                if (swl.seekBarChangeListener != null) {
                    swl.seekBarChangeListener.onStopTrackingTouch(seekBar);
                    return;
                }
                return;
            default:
                ((BasicSettingsMiscFragment) this.target).saveSettings();
                if (seekBar.getId() == R.id.audioVolumeSuccessSound) {
                    Sounds.soundPlayer.playSuccessSound();
                } else if (seekBar.getId() == R.id.audioVolumeErrorSound) {
                    Sounds.soundPlayer.playErrorSound();
                }
                return;
        }
    }
}
