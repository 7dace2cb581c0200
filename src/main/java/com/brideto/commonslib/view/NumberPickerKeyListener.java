/*
 * Handles key presses for a NumberPickerWithLabel. Navigation keys are swallowed. A minus key
 * press flips the value's sign instead of being typed, either in the text itself or in the
 * picker's separate sign view. Any key other than Enter marks the picker dirty.
 */
package com.brideto.commonslib.view;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.model.tse.ValueChangeListener;

public final class NumberPickerKeyListener implements View.OnKeyListener {

	public final NumberPickerWithLabel picker;
	
	public NumberPickerKeyListener(NumberPickerWithLabel aPicker) {
		picker = aPicker;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		final NumberPickerWithLabel.NumberPickerEditText editText = picker.valueEditText;
		final TextView decimalSignView = picker.decimalSignView;

		// Enter is excluded, so confirming input does not mark the picker as changed. Key-up
		// events and swallowed navigation keys still set the flag.
		if (keyCode != KeyEvent.KEYCODE_ENTER) {
			picker.dirty = true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MOVE_END:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Returning true consumes these keys, so the cursor does not move through the field.
			return true;

		default:
			int unicodeChar = event.getUnicodeChar();

			// The minus key switches the sign of the value instead of being typed
			if (unicodeChar == '-' && event.getAction() == KeyEvent.ACTION_DOWN) {
				
				if (!picker.negativeAllowed) {
					int index = editText.getSelectionStart();
					double currentValue = picker.parseValue(false);

					// Zero has no sign to flip, so the key is only consumed.
					if (currentValue == 0D) {
						return true;

					} else if (currentValue < 0.0D) {
						picker.setValue(-picker.parseValue(false), false, false);
						// Dropping the leading '-' shifts the text left, so the cursor moves back
						// one place.
						index--;

					} else if (currentValue > 0.0D) {
						picker.setValue(-picker.parseValue(false), false, false);
						// Adding a leading '-' shifts the text right, so the cursor moves forward
						// one place.
						index++;

					} else {
						// Reached only when the parse yields NaN, since NaN fails all three
						// comparisons.
						return true;
					}

					// Clamps to length - 1. For example, "12" with the cursor at 2 becomes "-12"
					// with index 3, which is clamped to 2.
					index = Math.max(0, Math.min(index, editText.length() - 1));
					editText.setSelection(index);

				} else {

					// Here the sign is shown beside the text, so the key toggles that view and
					// then tells the listener, with the picker as the source.
					if (decimalSignView.getText().equals("-")) {
						decimalSignView.setText("");
					} else {
						decimalSignView.setText("-");
					}
					if (picker.valueChangedListener != null) {
						ValueChangeListener c = picker.valueChangedListener;
						c.onValueChanged(picker, picker.parseValue(false));
					}
				}
				return true;
			}
			return false;
		}
	}
	
}
