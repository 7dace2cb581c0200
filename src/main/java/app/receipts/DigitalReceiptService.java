package app.receipts;

/**
 * Holds the one DigitalReceiptDriverManager that forwards digital receipt calls to the configured
 * driver; the three names are the same instance.
 */
public final class DigitalReceiptService {

    public static final DigitalReceiptDriverManager instance = new DigitalReceiptDriverManager();
    public static final DigitalReceiptDriverManager INSTANCE = instance;
    public static final DigitalReceiptDriverManager service = instance;

    private DigitalReceiptService() {
    }
}
