/*
 * Renders the receipt again each time the watched view is laid out, sizing the rendering to the
 * view's current width.
 */
package app.cashbox.ui;

import android.view.View;

import app.async.BaseAsyncTask;
import app.camera.ResultDispatcher;
import app.model.tse.UIUtility;

import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;

public final class ReceiptLayoutChangeListener implements View.OnLayoutChangeListener {
    public final ReceiptDisplayInvoiceActivity activity;
    public final long receiptId;

    public ReceiptLayoutChangeListener(ReceiptDisplayInvoiceActivity activity, long receiptId) {
        this.activity = activity;
        this.receiptId = receiptId;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int resultNone = ReceiptDisplayInvoiceActivity.RESULT_NONE;
        // Right minus left gives the width in pixels, which is converted to dp here.
        // ReceiptPrintTask then turns that dp value into a paper width in characters.
        float width = UIUtility.pxToDp(v.getContext(), right - left);
        BaseAsyncTask task = new ReceiptPrintTask(width, this.receiptId);
        // The callback is registered before execute, so it is in place when the task finishes.
        task.addCallback(new ResultDispatcher(2, this.activity));
        task.execute();
    }
}
