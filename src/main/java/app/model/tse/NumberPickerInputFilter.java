/*
 * Input filter for the picker's text: returning null keeps the typed text as is, returning ""
 * drops it, and any other string replaces it. A lone "-" passes only when minValue is negative.
 * Dots become commas, and separators are stripped when no decimals are allowed. A second
 * separator, or a fractional digit beyond decimalPlaces, is dropped.
 */
package app.model.tse;

import android.text.InputFilter;
import android.text.Spanned;

import com.brideto.commonslib.view.NumberPickerWithLabel;

public final class NumberPickerInputFilter implements InputFilter {
    public final NumberPickerWithLabel picker;

    public NumberPickerInputFilter(NumberPickerWithLabel picker) {
        this.picker = picker;
    }


    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        NumberPickerWithLabel picker = this.picker;

        // Deletions and empty input pass unchanged and set suppressFormat on the picker.
        if (end - start == 0 || source.length() == 0) {
            picker.suppressFormat = true;
            return null;
        } else if (source.toString().equals("-")) {
            if (picker.minValue >= 0) {
                return "";
            }

            return null;
        } else {
            String filtered = source.toString().replace('.', ',');
            // With no decimal places allowed, typing "1.5" inserts "15".
            if (picker.decimalPlaces == 0) {
                return filtered.toString().replace(String.valueOf(','), "");
            }

            String filteredText = filtered.toString();
            String commaString = NumberPickerWithLabel.commaString;
            if (filteredText.contains(commaString) && dest.toString().contains(commaString) && dstart == dend) {
                filtered = filtered.toString().replace(commaString, "");
            }

            String[] parts = NumberPickerWithLabel.commaPattern.split(dest.toString().replace("-", ""));
            // With two decimal places, input typed after the separator is rejected once dest
            // already holds two digits there, while typing into the integer part is still
            // accepted; suppressFocus lifts this limit.
            if (parts.length > 1) {
                String decimals = parts[1];
                if (decimals != null && decimals.length() >= picker.decimalPlaces
                        && dstart == dend && dstart > parts[0].length() && !picker.suppressFocus) {
                    return "";
                }
            }

            return filtered;
        }
    }
}
