package app.receipt.layout;

/**
 * The builders of the receipt templates that Template shares lazily, in Template's order: the base
 * template first, then the templates built or derived by the other layouts.
 */
public final class LazyInitializers {
    public static final ReceiptLayout FIRST = ReceiptLayout.buildTxnSlipLayout;
    public static final ReceiptLayout SECOND = ReceiptLayout.buildTxnDetail;
    public static final ReceiptLayout THIRD = ReceiptLayout.buildAuthSlip;
    public static final ReceiptLayout FOURTH = ReceiptLayout.buildVoidSlip;
    public static final ReceiptLayout FIFTH = ReceiptLayout.buildCardSlip;
}
