/*
 * One payment strategy class with three modes: mode 0 pays a fixed amount, mode 1 pays the total
 * minus a fixed remainder, and any other mode pays a percentage of the total. createView builds
 * the settings view once and refills it from amount and text. getHint reads the inputs back into
 * these fields and returns them as JSON. computePayment turns amount into a negative payment for a
 * given total. getHint reads numberPicker and textField, so createView must have run before it.
 */
package app.daldafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.files2.Utility;
import app.log.AppLogger;
import app.settings3.SettingKey;

public final class FixedPaymentStrategy implements PaymentStrategy {

	public final int mode;

	public View view;
	public NumberPickerWithLabel numberPicker;
	public EditTextWithLabel textField;
	/**
	 * Currency amount in modes 0 and 1; in the percentage mode a fraction from 0 to 1, so 25 % is
	 * stored as 0.25.
	 */
	public double amount;
	public String text;

	public FixedPaymentStrategy(int mode) {
		this.mode = mode;
	}

	@Override
	public String getName() {
		switch (mode) {
			case 0: {
				return "PaymentStrategyFixedAmount";
			}
			case 1: {
				return "PaymentStrategyFixedRemainder";
			}
			default: {
				return "PaymentStrategyPercentage";
			}
		}
	}

	@Override
	public View createView(Context context, final ViewGroup parent) {

		switch (mode) {
			case 0: {
				// The view and its inputs are inflated only on the first call; later calls reuse
				// them and just reload the current values.
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_fixed_amount, parent, false);
					numberPicker = view.findViewById(R.id.daldaFenDefaultPaymentAmount);
					textField = view.findViewById(R.id.daldaFenDefaultPaymentText);
					numberPicker.setNumberOfAllowedDecimalPlaces(2);
					numberPicker.setSuffixText(SettingKey.CURRENCY.getStringValue());
				}

				numberPicker.setValue(amount, false, true);
				textField.setTextKeepSelection(text, true);
				break;
			}
			case 1: {
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_fixed_remainder, parent, false);
					numberPicker = view.findViewById(R.id.daldaFenDefaultPaymentRemainder);
					textField = view.findViewById(R.id.daldaFenDefaultPaymentText);
					numberPicker.setNumberOfAllowedDecimalPlaces(2);
					numberPicker.setSuffixText(SettingKey.CURRENCY.getStringValue());
				}

				numberPicker.setValue(amount, false, true);
				textField.setTextKeepSelection(text, true);
				break;
			}
			default: {
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_percentage, parent, false);
					numberPicker = view.findViewById(R.id.daldaFenDefaultPaymentPercentage);
					textField = view.findViewById(R.id.daldaFenDefaultPaymentText);
					numberPicker.setNumberOfAllowedDecimalPlaces(0);
					numberPicker.setSuffixText("%");
					numberPicker.setMinValue(0);
					numberPicker.setMaxValue(100);
				}

				// The stored fraction is shown as a percent, so 0.25 becomes 25.
				double num = this.amount * 100;
				numberPicker.setValue(num, false, true);
				textField.setTextKeepSelection(text, true);
				break;
			}
		}

		return view;
	}

	@Override
	public double computePayment(double total) {
		switch (mode) {
			case 0: {
				// Pays the smaller of the total and the fixed amount, as a negative value: total
				// 30 with amount 50 gives -30, and total 80 with amount 50 gives -50.
				double absAmount = Math.abs(amount);
				return PaymentStrategy.normalizeAmount(-Math.abs(total < absAmount ? total : absAmount), total);
			}
			case 1: {
				// Leaves the fixed remainder unpaid: total 80 with remainder 20 gives -60, and a
				// total below the remainder gives zero rather than a positive amount.
				return PaymentStrategy.normalizeAmount(-Math.abs(Math.max(0, total - Math.abs(amount))), total);
			}
			default: {
				// Rounds the share to two decimals before negating: total 80 at fraction 0.25
				// gives 20.00, paid as -20.
				return PaymentStrategy.normalizeAmount(-Math.abs(Utility.roundTo(total * Math.abs(amount), 2)), total);
			}
		}
	}

	@Override
	public String getHint() {
		switch (mode) {
			case 0: {
				// Reading the inputs back also updates amount and text, so a later computePayment
				// or getLabel uses the values just entered.
				this.amount = numberPicker.parseValue(true);
				this.text = this.textField.getTextSilently(true).toString();

				JSONObject settingsPersistData = new JSONObject();
				if (this.numberPicker != null) {
					try {
						settingsPersistData.put("amount", amount);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyFixedAmount.saveSettingsDialogState", e);
					}
				}
				if (this.textField != null) {
					try {
						settingsPersistData.put("paymentText", this.text);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyFixedAmount.saveSettingsDialogState", e);
					}
				}
				return settingsPersistData.toString();
			}
			case 1: {
				this.amount = numberPicker.parseValue(true);
				this.text = this.textField.getTextSilently(true).toString();

				JSONObject settingsPersistData = new JSONObject();
				if (this.numberPicker != null) {
					try {
						settingsPersistData.put("remainder", amount);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyFixedRemainder.saveSettingsDialogState", e);
					}
				}
				if (this.textField != null) {
					try {
						settingsPersistData.put("paymentText", this.text);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyFixedRemainder.saveSettingsDialogState", e);
					}
				}
				return settingsPersistData.toString();
			}
			default: {
				this.amount = numberPicker.parseValue(true);
				// The entered percent is clamped to 0..100 and then scaled to a fraction: 150
				// becomes 1.0, -5 becomes 0 and 25 becomes 0.25, and the JSON stores that
				// fraction.
				if (this.amount > 100) {
					this.amount = 100;
				} else if (this.amount < 0) {
					this.amount = 0;
				}
				this.amount *= 0.01;
				this.text = this.textField.getTextSilently(true).toString();

				JSONObject settingsPersistData = new JSONObject();
				if (this.numberPicker != null) {
					try {
						settingsPersistData.put("percentage", amount);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyPercentage.saveSettingsDialogState", e);
					}
				}
				if (this.textField != null) {
					try {
						settingsPersistData.put("paymentText", this.text);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyPercentage.saveSettingsDialogState", e);
					}
				}
				return settingsPersistData.toString();
			}
		}
	}

	@Override
	public String getLabel() {
		switch (mode) {
			case 0: {
				return this.text;
			}
			case 1: {
				return this.text;
			}
			default: {
				return this.text;
			}
		}
	}
}
