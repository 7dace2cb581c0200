/*
 * Checked wrapper for a cause, rethrown unchanged by refund and cancel.
 */
package payment.terminal;

public final class TransactionException extends Exception {
	public TransactionException(Throwable cause) {
		super(cause);
	}
}
