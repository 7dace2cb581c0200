/*
 * Toggles a background computation on each execute: a call while no cancellation signal exists
 * creates one and submits a dispatcher task for this command to a single-thread executor, and the
 * next call cancels that signal and clears it. Whether the signal is null is the only state
 * telling the two calls apart, and each transition logs and shows a short toast.
 */
package app.cashbox.dialog;

import android.os.CancellationSignal;

import app.pelsavio.TaskDispatcher;
import app.log.AppLogger;
import app.ui.helpers.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BasePriceFallbackCommand extends ActionCommand {
    /**
     * One worker thread, so tasks submitted by repeated starts run one after another rather than
     * side by side.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public CancellationSignal cancellationSignal = null;

    @Override
    public void execute() {
        if (this.cancellationSignal != null) {  // stop fallback computation
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;

            AppLogger.debug("Command_Test_BasePriceFallback.execute: Stop BasePriceNetPerUnit fallback computation.");
            AppUtils.showToastNoIcon(this.context, "Base price fallback test stopped!", 900);
        } else {    // start fallback computation
            this.cancellationSignal = new CancellationSignal();
            executor.execute(new TaskDispatcher(17, this));

            AppLogger.debug("Command_Test_BasePriceFallback.execute: Start BasePriceNetPerUnit fallback computation.");
            AppUtils.showToastNoIcon(this.context, "Base price fallback test started!", 900);
        }
    }

    @Override
    public int isAvailable() {
        return this.mode;
    }
}
