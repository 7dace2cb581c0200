package model;

/**
 * The shared formatter object that the receipt layout definitions refer to.
 */
public final class ReceiptFormatter {

    public static final ReceiptFormatter INSTANCE = new ReceiptFormatter();

    private ReceiptFormatter() {
    }
}
