package app.cashbox.dialog;

/**
 * Stand-in for the direct cash-less payment of a receipt (Command2.RECEIPT_CASHLESS_DIRECT),
 * whose payment flow is not part of this code: like UnavailableCommand it is never available and
 * does nothing. lastReceiptId is the receipt of the payment under way, -1 while there is none; the
 * booking listener resets it when a payment ends.
 */
public final class ReceiptPaymentCommand extends ActionCommand {

    public static long lastReceiptId = -1L;

    @Override
    public void execute() {
    }

    @Override
    public int isAvailable() {
        return 1;
    }

    @Override
    public boolean hasPermission() {
        return false;
    }
}
