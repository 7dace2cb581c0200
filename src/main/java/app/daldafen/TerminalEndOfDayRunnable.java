/*
 * Starts the end-of-day run for one payment method. It wraps the shared results, message and latch
 * in a TerminalEndOfDayCallback and sets that as the listener of the driver for the method's type.
 */
package app.daldafen;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

import app.accounting.PaymentDriverBase;
import app.files2.Message2;
import app.log.AppLogger;
import app.settings3.PaymentMethod;

public final class TerminalEndOfDayRunnable implements Runnable
{
	public final PaymentMethod driver;
	public final JSONArray results;
	public final Message2 terminalResult;
	public final Context context;
	public final CountDownLatch latch;

	public TerminalEndOfDayRunnable(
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

	@Override
	public void run() {
		AppLogger.warn("DaldaFenFinalizationTask.performTerminalEndOfDay started.");
		TerminalEndOfDayCallback callback = new TerminalEndOfDayCallback(driver, results, terminalResult, context, latch);
		PaymentMethod paymentMethod = driver;
		PaymentDriverBase paymentDriverBase = paymentMethod.getType().driver;
		// The listener is assigned before executeEndOfDay is called, and it replaces whatever
		// listener that driver held before.
		paymentDriverBase.endOfDayListener = callback;
		paymentDriverBase.executeEndOfDay(context, driver);
	}
}
