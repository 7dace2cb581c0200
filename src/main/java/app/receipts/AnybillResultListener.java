/*
 * Adapts result callbacks to static forwarding methods on the Anybill driver, choosing the printed
 * or the canceled result path by the type fixed at construction.
 */
package app.receipts;

import app.files2.Message2;
import app.log.IdCallback;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybill;

public final class AnybillResultListener implements ResultCallback, IdCallback {

    final static int MARK_PRINTED = 0;

    public final int resultType;
    public final DigitalReceiptDriverAnybill driver;

    public AnybillResultListener(DigitalReceiptDriverAnybill driver, int resultType) {
        this.resultType = resultType;
        this.driver = driver;
    }

    /**
     * Always forwarded as a push error notification, whatever the result type.
     */
    @Override public void onRemoved(String data) {
        DigitalReceiptDriverAnybill.forwardPushErrorNotification(driver, data);
    }
    @Override public void onResult(Message2 m, String data) {
        // MARK_PRINTED (0) goes to the printed result; any other type goes to the canceled result.
        switch (resultType) {
            case MARK_PRINTED:
                DigitalReceiptDriverAnybill.forwardMarkPrintedResult(driver, m, data);
                break;
            default:
                DigitalReceiptDriverAnybill.forwardMarkCanceledResult(driver, m, data);
                break;
        }
    }
}
