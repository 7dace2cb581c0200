/*
 * Checked exception for a failing payment Scope. It keeps the given cause as its cause.
 */
package app.barcode;

public final class PaymentException extends Exception {
    public PaymentException(Scope scope, String str, Throwable th) {
        super(resolveMessage(scope, str, th), th);
    }

    // Uses the given message, else the scope's description, else the cause's message.
    private static String resolveMessage(Scope scope, String str, Throwable th) {
        if (str != null) {
            return str;
        }
        String obj = scope != null ? scope.toString() : null;
        return obj == null ? th != null ? th.getMessage() : null : obj;
    }

    /**
     * Bit-mask constructor: bit 1 drops the scope, bit 2 the message and bit 4 the cause, so mask
     * 6 keeps only the scope.
     */
    public PaymentException(Scope scope, String str, Throwable th, int i) {
        this((i & 1) != 0 ? null : scope, (i & 2) != 0 ? null : str, (i & 4) != 0 ? null : th);
    }
}
