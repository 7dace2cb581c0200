/*
 * Receives the end-of-day result of one payment terminal driver and merges it into state shared
 * with the caller: the results array, the terminalResult message and the latch. A successful
 * result adds the driver's JSON along with its label. A failed one adds a warning line to
 * terminalResult and also adds the JSON.
 */
package app.daldafen;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import app.files2.Message2;
import app.log.AppLogger;
import app.settings3.PaymentMethod;
import app.ui.helpers.AppUtils;

public final class TerminalEndOfDayCallback {
	public final PaymentMethod driver;
	public final JSONArray results;
	public final Message2 terminalResult;
	public final Context context;
	public final CountDownLatch latch;

	public TerminalEndOfDayCallback(
			PaymentMethod driver,
			JSONArray results,
			Message2 terminalResult,
			Context context,
			CountDownLatch latch) {

		this.driver = driver;
		this.results = results;
		this.terminalResult = terminalResult;
		this.context = context;
		this.latch = latch;
	}

	public void handleResult(Message2 messageObject, JSONObject jsonObject) {
		if (messageObject.isInfo()) {
			AppLogger.debug("DaldaFenFinalizationTask.performTerminalEndOfDay: EOD was successfully for driver: " + driver.getType().getName() + " " + driver.getLabel());
			if (jsonObject != null) {
				try {
					jsonObject.put("paymentMethodDescription", driver.getLabel());
					results.put(jsonObject);
				} catch (Exception ex) {
					AppLogger.wtfException("DaldaFenFinalizationTask.performTerminalEndOfDay: Writing data to json failed with: ", ex);
				}
			}
		} else {
			try {
				AppLogger.warn("DaldaFenFinalizationTask.performTerminalEndOfDay: EOD failed for driver: " + driver.getType().getName() + " " + driver.getLabel());
				// Existing text gets an additional newline first, so a failure message follows
				// earlier text after an empty line.
				if (!terminalResult.text.isEmpty()) {
					terminalResult.appendNewline();
				}

				terminalResult.setWarning();
				terminalResult.appendNewline();
				terminalResult.appendText(
						context.getString(R.string.txt_executingTerminalEndOfDayFailedForPaymentMethod)
								.replace("$1", driver.getLabel())
								.replace("$2", AppUtils.getStringOrDefault(jsonObject, "errorMessage", ""))
				);
				jsonObject.put("paymentMethodDescription", driver.getLabel());
				results.put(jsonObject);
			} catch (Exception ex) {
				AppLogger.wtfException("DaldaFenFinalizationTask.performTerminalEndOfDay: failed with: ", ex);
			}
		}
		// The latch is counted down on every path, since exceptions in both branches are caught,
		// so it drops by one for each handled result.
		latch.countDown();
	}
}
