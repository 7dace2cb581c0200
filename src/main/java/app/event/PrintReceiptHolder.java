package app.event;

/**
 * The outcome of a receipt action for its caller to show: result holds the Message2. kind tells
 * which action produced it (29: cancelling a position with a reason).
 */
public final class PrintReceiptHolder {
    public final int kind;
    public final Object result;

    public PrintReceiptHolder(int kind, Object result) {
        this.kind = kind;
        this.result = result;
    }
}
