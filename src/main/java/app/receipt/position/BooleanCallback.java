package app.receipt.position;

/**
 * Told whether a check passed, e.g. the permission check before a receipt position is opened.
 */
public interface BooleanCallback {

    void onResult(boolean success);
}
