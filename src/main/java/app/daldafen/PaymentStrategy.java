/*
 * Builds payment strategies from a strategy name and a JSON settings string, and declares the
 * view, label, hint, name and payment computation every strategy provides. create matches the name
 * exactly. The force-input and all names become PaymentTextStrategy, the fixed-remainder,
 * fixed-amount and percentage names become FixedPaymentStrategy, and any other name gets a
 * BarcodeEncoder built with 13. normalizeAmount is a static helper that clamps an amount against a
 * limit.
 */
package app.daldafen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.barcode.BarcodeEncoder;
import app.files2.Utility;
import app.ui.helpers.AppUtils;
import org.json.JSONObject;

public interface PaymentStrategy {
    View createView(Context context, ViewGroup viewGroup);

    static PaymentStrategy create(String str, String str2) {
        String str3 = "";
        JSONObject newJsonObjectLogged;
        // Each branch clears the view fields of the new strategy and reads paymentText from the
        // JSON, using a default when the key is absent.
        if (str.equals("PaymentStrategyForceInput")) {
            PaymentTextStrategy forceInputStrategy = new PaymentTextStrategy(1);
            forceInputStrategy.view = null;
            forceInputStrategy.textField = null;
            newJsonObjectLogged = AppUtils.newJsonObjectLogged(str2);
            forceInputStrategy.text = AppUtils.getStringOrDefault(newJsonObjectLogged, "paymentText", str3);
            return forceInputStrategy;
        } else if (str.equals("PaymentStrategyFixedRemainder")) {
            FixedPaymentStrategy fixedPaymentStrategy = new FixedPaymentStrategy(1);
            fixedPaymentStrategy.view = null;
            fixedPaymentStrategy.textField = null;
            fixedPaymentStrategy.numberPicker = null;
            JSONObject newJsonObjectLogged2 = AppUtils.newJsonObjectLogged(str2);
            // Remainder, amount and percentage are each read with optDouble, so a missing or
            // non-numeric value gives 0.0.
            fixedPaymentStrategy.amount = newJsonObjectLogged2.optDouble("remainder", 0.0d);
            fixedPaymentStrategy.text = AppUtils.getStringOrDefault(newJsonObjectLogged2, "paymentText", str3);
            return fixedPaymentStrategy;
        } else if (str.equals("PaymentStrategyFixedAmount")) {
            FixedPaymentStrategy fixedPaymentStrategy2 = new FixedPaymentStrategy(0);
            fixedPaymentStrategy2.view = null;
            fixedPaymentStrategy2.textField = null;
            fixedPaymentStrategy2.numberPicker = null;
            JSONObject newJsonObjectLogged3 = AppUtils.newJsonObjectLogged(str2);
            fixedPaymentStrategy2.amount = newJsonObjectLogged3.optDouble("amount", 0.0d);
            fixedPaymentStrategy2.text = AppUtils.getStringOrDefault(newJsonObjectLogged3, "paymentText", str3);
            return fixedPaymentStrategy2;
        } else if (str.equals("PaymentStrategyPercentage")) {
            FixedPaymentStrategy fixedPaymentStrategy3 = new FixedPaymentStrategy(2);
            fixedPaymentStrategy3.view = null;
            fixedPaymentStrategy3.textField = null;
            fixedPaymentStrategy3.numberPicker = null;
            JSONObject newJsonObjectLogged4 = AppUtils.newJsonObjectLogged(str2);
            fixedPaymentStrategy3.amount = newJsonObjectLogged4.optDouble("percentage", 0.0d);
            fixedPaymentStrategy3.text = AppUtils.getStringOrDefault(newJsonObjectLogged4, "paymentText", str3);
            return fixedPaymentStrategy3;
        } else if (str.equals("PaymentStrategyAll")) {
            PaymentTextStrategy allStrategy = new PaymentTextStrategy(0);
            allStrategy.view = null;
            allStrategy.textField = null;
            newJsonObjectLogged = AppUtils.newJsonObjectLogged(str2);
            allStrategy.text = AppUtils.getStringOrDefault(newJsonObjectLogged, "paymentText", str3);
            return allStrategy;
        } else {
            // Unrecognized names, including a misspelled one, fall back to BarcodeEncoder(13).
            return new BarcodeEncoder(13);
        }
    }

    String getLabel();

    String getHint();

    double computePayment(double amount);

    String getName();

    /**
     * Makes d non-positive, then returns 0 when d2 is negative, d2 when |d| exceeds |d2|, and d
     * otherwise. For example, (5, 3) turns d into -5, and 5 > 3, so 3 is returned; (2, 10) returns
     * -2; (-4, -1) returns 0. Comparisons go through Utility.compareDoubles.
     */
    static double normalizeAmount(double d, double d2) {
        if (Utility.compareDoubles(d, 0.0d) > 0) {
            d *= -1.0d;
        }
        if (Utility.compareDoubles(d2, 0.0d) < 0) {
            return 0.0d;
        }
        if (Utility.compareDoubles(Math.abs(d), Math.abs(d2)) > 0) {
            return d2;
        }
        return d;
    }
}
