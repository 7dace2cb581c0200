package app.receipts;

import app.files2.Message2;

/**
 * Receives asynchronous feedback from a digital receipt driver.
 */
public interface ResultCallback {
    /**
     * Delivers the outcome message together with data whose meaning depends on the driver that
     * reports it.
     */
    void onResult(Message2 message, String data);
}
