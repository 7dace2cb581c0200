/*
 * Payment strategy with only a payment text input, in two modes. Mode 0 pays the whole total; any
 * other mode computes no amount and returns NaN from computePayment. Both modes use the same
 * settings layout and label. getHint reads the text field back into text and returns it as JSON
 * under paymentText, so createView must have run before getHint.
 */
package app.daldafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;

public final class PaymentTextStrategy implements PaymentStrategy {

	public final int mode;

	public View view;
	public EditTextWithLabel textField;

	public String text;

	public PaymentTextStrategy(int mode) {
		this.mode = mode;
	}

	@Override
	public String getName() {
		switch (mode) {
			case 0: {
				return "PaymentStrategyAll";
			}
			default: {
				return "PaymentStrategyForceInput";
			}
		}
	}

	@Override
	public View createView(Context context, final ViewGroup parent) {
		switch (mode) {
			// The default label falls through to case 0, so every mode gets the same layout; the
			// view is inflated once and reused.
			default:
			case 0: {
				if(view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_all, parent, false);
					textField = view.findViewById(R.id.daldaFenDefaultPaymentText);
				}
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
				// Pays the full total as a negative value, so total 42.50 gives -42.50 before
				// normalizing.
				return PaymentStrategy.normalizeAmount(-Math.abs(total), total);
			}
			default: {
				return Double.NaN;
			}
		}
	}

	@Override
	public String getHint() {
		switch (mode) {
			case 0: {
				this.text = this.textField.getTextSilently(true).toString();

				JSONObject settingsPersistData = new JSONObject();
				if (this.textField != null) {
					try {
						settingsPersistData.put("paymentText", this.text);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyAll.saveSettingsDialogState", e);
					}
				}
				return settingsPersistData.toString();
			}
			default: {
				this.text = this.textField.getTextSilently(true).toString();

				JSONObject settingsPersistData = new JSONObject();
				if (this.textField != null) {
					try {
						settingsPersistData.put("paymentText", this.text);
					} catch (JSONException e) {
						AppLogger.wtfSpeedy("PaymentStrategyForceInput.saveSettingsDialogState", e);
					}
				}
				return settingsPersistData.toString();
			}
		}
	}

	@Override
	public String getLabel() {
		switch (mode) {
			default:
			case 0: {
				return this.text;
			}
		}
	}
}
