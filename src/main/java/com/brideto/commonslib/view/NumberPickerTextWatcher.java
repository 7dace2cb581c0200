/*
 * Normalises the picker's text after each edit. It counts minus signs to move or drop them. In the
 * picker's price mode it also reformats the digits so that the last decimalPlaces digits sit
 * behind a comma. Each replace on the Editable runs this watcher again on the new text, so every
 * branch must leave text that a second pass accepts or settles. When ignoreTextChange is set, the
 * listener is told the parsed value at the end.
 */
package com.brideto.commonslib.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.log.AppLogger;

import app.model.tse.ValueChangeListener;

import eu.elnerex.mapi.opi.ch.OpiChHelpers;

public final class NumberPickerTextWatcher implements TextWatcher {

	public final NumberPickerWithLabel picker;
	
	public NumberPickerTextWatcher(NumberPickerWithLabel aPicker) {
		picker = aPicker;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		final TextView decimalSignView = picker.decimalSignView;
		picker.dirty = true;

		int signCount = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '-')
				signCount++;
		}

		// With no sign in the text, an empty field clears the sign view unless
		// keepDecimalSignOnEmpty keeps it.
		if (signCount == 0) {
			if (picker.negativeAllowed && s.length() == 0
					&& !picker.keepDecimalSignOnEmpty) {
				decimalSignView.setText("");
			}

		} else if (signCount == 1) {
			// With negativeAllowed the sign lives in the sign view, so it is moved there.
			// Otherwise a single '-' is moved to the front, e.g. "12-" becomes "-12".
			if (picker.negativeAllowed) {
				decimalSignView.setText("-");
				s.replace(0, s.length(), s.toString().replace("-", ""));

			} else {
				if (s.charAt(0) != '-') {
					s.replace(0, s.length(), s.toString().replace("-", ""));
					s.insert(0, "-");
				}
			}

		} else {
			// Two or more signs cancel out: all of them are removed and the sign view is cleared.
			s.replace(0, s.length(), s.toString().replace("-", ""));
			if (picker.negativeAllowed)
				decimalSignView.setText("");
		}

		// Price entry mode: digits are shifted in from the right behind a fixed decimal comma
		if (picker.suppressFocus) {
			AppLogger.warnTagged(	"Speedy",
					"NumberPickerWithLabel.afterTextChanged: price entry mode without decimal entered.");

			String s2 = s.toString();
			// Text with a comma exactly decimalPlaces from the end is left as it is, e.g. "12,34"
			// with 2 places. So is an empty field when allowNull is set.
			if (s2.length() >= (picker.decimalPlaces + 1)
					&& s2.charAt(s2.length() - (picker.decimalPlaces + 1)) == ','
					|| picker.allowNull && s2.isEmpty()) {
				return;
			} else if (s2.isEmpty() && picker.suppressFormat) {
				// With suppressFormat, an empty field becomes zero, e.g. "0,00" for 2 places.
				StringBuilder addPlaces = new StringBuilder("0,");
				for (int i = 0; i < picker.decimalPlaces; i++) {
					addPlaces.append("0");
				}
				s.replace(0, s.length(), addPlaces);
				return;
			} else if (s2.length() == 1 && s2.charAt(0) == '-') {
				return;
			}
			boolean isMinus = false;

			if (s2.length() > 0 && s2.charAt(0) == '-') {
				s2 = s2.substring(1);
				isMinus = true;
			}
			String[] s2Split = s2.split(",");

			if (s2Split.length == 2) {
				// A short fraction is padded on the right unless suppressFormat is set, e.g. "1,5"
				// becomes "1,50" for 2 places.
				if (s2Split[1].length() < picker.decimalPlaces && !picker.suppressFormat) {
					while (s2Split[1].length() < picker.decimalPlaces) {
						s2Split[1] = OpiChHelpers.appendTwoStrings(new StringBuilder(), s2Split[1], "0");
					}
					String s3 = s2Split[0] + "," + s2Split[1];
					s.replace(0, s.length(), s3);
					return;
				}
			}

			// Otherwise digits are shifted in from the right: commas and leading zeros are
			// removed, and the comma is put back decimalPlaces from the end.
			s2 = s2.replace(",", "").replaceFirst("^0*", "");

			if (s2.length() != 0) {
				if (s2.length() < picker.decimalPlaces) {
					StringBuilder zeros = new StringBuilder("0,");
					// For 2 places and the digit "5": "0," grows to "0,0" (target length 2 + 2 - 1
					// = 3), then becomes "0,05".
					while (zeros.length() < picker.decimalPlaces + 2 - s2.length()) {
						zeros.append("0");
					}
					s2 = zeros.append(s2).toString();
				} else {
					if (s2.length() < picker.decimalPlaces + 1) {
						s2 = "0," + s2;
					} else if (s2.length() < picker.decimalPlaces + 2 && s2.charAt(0) == ',') {
						s2 = "0" + s2;
					} else {
						StringBuilder smsb = new StringBuilder(s2);
						// E.g. "0,123" with 2 places gives the digits "123" and then "1,23".
						s2 = smsb.insert(s2.length() - picker.decimalPlaces, ",").toString();
					}
				}
			}
			if (isMinus) {
				s2 = OpiChHelpers.concatStrings("-", s2);
			}
			// suppressFormat applies to a single formatting pass only.
			picker.suppressFormat = false;			
			s.replace(0, s.length(), s2);
		}

		if (picker.ignoreTextChange) {
			if (picker.valueChangedListener != null) {
				ValueChangeListener c = picker.valueChangedListener;
				// Unlike the key listener, this passes the edit text, not the picker, as the
				// source.
				c.onValueChanged(picker.valueEditText, picker.parseValue(false));
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
