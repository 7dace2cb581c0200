/*
 * Holds one callback target and one printer so that a task can later pass them to
 * CashboxUtils.dispatchCallback.
 */
package app.dispatch;

import app.helper.CashboxUtils;
import app.payment.CallbackTarget;
import base.LifecycleState;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import functions.Callable;
import support.types.BaseTask;

public final class PrintJob extends BaseTask implements Callable {
    public final int kind;
    public final CallbackTarget task;
    public final MultiPurposeCallback printer;

    public PrintJob(CallbackTarget callbackTarget, MultiPurposeCallback multiPurposeCallback, int i) {
        this.kind = i;
        this.task = callbackTarget;
        this.printer = multiPurposeCallback;
    }

    @Override
    public final Object call() {
        // Every kind, 0 or any other, makes the same dispatchCallback call and returns DONE.
        switch (this.kind) {
            case 0:
                CashboxUtils.dispatchCallback(this.task, this.printer);
                return LifecycleState.DONE;
            default:
                CashboxUtils.dispatchCallback(this.task, this.printer);
                return LifecycleState.DONE;
        }
    }
}
