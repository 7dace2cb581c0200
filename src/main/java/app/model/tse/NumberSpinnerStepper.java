/*
 * Click listener for a NumberSpinner's step buttons: direction 0 steps up by stepSize and any
 * other value steps down.
 */
package app.model.tse;

import android.view.View;

import com.brideto.commonslib.view.NumberSpinner;

public final class NumberSpinnerStepper implements View.OnClickListener {
    public final NumberSpinner spinner;
    public final int direction;

    public NumberSpinnerStepper(NumberSpinner spinner, int direction) {
        this.direction = direction;
        this.spinner = spinner;
    }

    @Override
    public final void onClick(View v) {
        int i;
        switch (this.direction) {
            case 0:
                i = NumberSpinner.DEFAULT_INDEX;
                int value = this.spinner.getValue();
                // At or past the maximum, a readonly spinner wraps to minValue and an editable one
                // stays put; with min 0, max 10 and value 10, it goes to 0 only when readonly.
                if (value >= this.spinner.maxValue) {
                    if (this.spinner.readonly) {
                        this.spinner.setValue(this.spinner.minValue, true);
                        return;
                    }
                    return;
                } else {
                    // The sum is not capped here: value 9 with step 5 passes 14 to setValue.
                    this.spinner.setValue(value + this.spinner.stepSize, true);
                    return;
                }
            default:
                i = NumberSpinner.DEFAULT_INDEX;
                int value2 = this.spinner.getValue();
                // Mirror of the up case: at or below the minimum, a readonly spinner wraps to
                // maxValue.
                if (value2 <= this.spinner.minValue) {
                    if (this.spinner.readonly) {
                        this.spinner.setValue(this.spinner.maxValue, true);
                        return;
                    }
                    return;
                } else {
                    this.spinner.setValue(value2 - this.spinner.stepSize, true);
                    return;
                }
        }
    }
}
