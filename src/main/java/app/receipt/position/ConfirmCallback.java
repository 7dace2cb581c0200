package app.receipt.position;

/**
 * Learns whether the user confirmed (e.g. entered the right password).
 */
public interface ConfirmCallback {
    void onConfirm(boolean confirmed);
}
