/*
 * Receives the printer check and the final outcome of one payment booking.
 */
package app.receipt.position;

public interface BookingCallback {

    void onPrinterStatus(boolean printerOk);

    void onBookingFinished(boolean success);

}
