/*
 * Handles clicks for a NumberPickerWithLabel by kind. Kind 0 shows its help text, kind 1 moves the
 * cursor to the end of the value, kind 2 steps the value up, and any other kind steps it down.
 * Steps are skipped on a read-only picker. After a step, the picker is marked dirty and the cursor
 * goes to the end.
 */
package app.model.tse;

import android.view.View;

import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.helper.CashboxUtils;

public final class NumberPickerClickListener implements View.OnClickListener {
    public final int kind;
    public final NumberPickerWithLabel picker;

    public NumberPickerClickListener(NumberPickerWithLabel picker, int kind) {
        this.kind = kind;
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                String commaString = NumberPickerWithLabel.commaString;
                CashboxUtils.showHelpText(picker.getContext(), picker.helpText);
                break;
            }
            case 1: {
                NumberPickerWithLabel.NumberPickerEditText editText = picker.valueEditText;
                int textLength = picker.valueEditText.getText().length();
                editText.setSelection(textLength);
                break;
            }
            // Step up. At or above maxValue, the value wraps to minValue only when boldNumbers is
            // set; otherwise nothing changes and dirty keeps its old value. With
            // reverseNegativeValues, a negative value moves away from zero: -3 with step 1 becomes
            // -4.
            case 2:
                if (!picker.readonly) {
                    double currentValue = picker.parseValue(false);
                    if (currentValue >= picker.maxValue) {
                        if (!picker.boldNumbers) {
                            return;
                        }

                        picker.setValue(picker.minValue, true, false);
                    } else if (currentValue < 0.0 && picker.reverseNegativeValues) {
                        picker.setValue(currentValue - picker.stepSize, true, false);
                    } else {
                        picker.setValue(currentValue + picker.stepSize, true, false);
                    }
                    picker.dirty = true;
                    NumberPickerWithLabel.NumberPickerEditText pickerEditText = picker.valueEditText;
                    int cursorPosition = picker.valueEditText.getText().length();
                    pickerEditText.setSelection(cursorPosition);
                }
                break;
            // Step down, mirroring step up: at or below minValue, the value wraps to maxValue only
            // when boldNumbers is set. With reverseNegativeValues, a negative value moves toward
            // zero (-4 becomes -3) and zero stays put. A value below one step snaps to 0 (0.5 with
            // step 1 becomes 0) instead of going negative.
            default:
                if (!picker.readonly) {
                    double currentValue = picker.parseValue(false);
                    if (currentValue <= picker.minValue) {
                        if (!picker.boldNumbers) {
                            return;
                        }

                        picker.setValue(picker.maxValue, true, false);
                    } else {
                        boolean reverseNegative = picker.reverseNegativeValues;
                        if (reverseNegative && currentValue < 0.0) {
                            picker.setValue(currentValue + picker.stepSize, true, false);
                        } else {
                            if (reverseNegative && currentValue == 0.0) {
                                return;
                            }

                            if (reverseNegative && currentValue < picker.stepSize) {
                                picker.setValue(0.0, true, false);
                            } else {
                                picker.setValue(currentValue - picker.stepSize, true, false);
                            }
                        }
                    }
                    picker.dirty = true;
                    NumberPickerWithLabel.NumberPickerEditText pickerEditText = picker.valueEditText;
                    int cursorPosition = picker.valueEditText.getText().length();
                    pickerEditText.setSelection(cursorPosition);
                }
                break;
        }

    }
}
