package app.cashbox.ui;

import app.group.User;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;

/**
 * A receipt position as its detail screen shows it: the position with its receipt, product and
 * user, and what the current user and licence allow to change on it. Built by
 * ReceiptPositionProcedures.loadPositionInfo.
 */
public final class PosReceiptItem {
    public final ReceiptPosition position;
    public final Receipt receipt;
    public final Product product;
    public final User user;
    public final boolean editable;
    public final boolean quantityEnabled;
    public final boolean priceEnabled;
    public final boolean posTextEditable;
    public final boolean memoEditable;
    public final boolean weighable;
    /** Whether the position may be switched between sale and return. */
    public final boolean toggleVisible;
    public final boolean addDiscountVisible;
    public final boolean variantsVisible;
    /** Whether a balance (stock, coupon or credit) may be chosen. */
    public final boolean balanceEditable;
    public final boolean twoDecimalPrice;
    public final boolean templateAllowed;
    public final boolean quantityAllowed;
    public final boolean cancelAllowed;
    public final boolean selectAllDisabled;
    public final boolean showAdditionalButton;
    public final int decimalPlaces;
    /** The tax mode prices are entered in; 2 stores a fixed sales price. */
    public final int priceLevel;
    public final int focusTarget;
    /** The currency symbol shown after amounts. */
    public final String unit;
    /** Why discounts are not allowed, or empty. */
    public final String infoText;

    public PosReceiptItem(ReceiptPosition position, Receipt receipt, Product product, User user, boolean editable,
            boolean quantityEnabled, boolean priceEnabled, boolean posTextEditable, boolean memoEditable, boolean weighable,
            boolean toggleVisible, boolean addDiscountVisible, boolean variantsVisible, boolean balanceEditable,
            boolean twoDecimalPrice, boolean templateAllowed, boolean quantityAllowed, boolean cancelAllowed,
            boolean selectAllDisabled, boolean showAdditionalButton, int decimalPlaces, int priceLevel, int focusTarget,
            String unit, String infoText) {
        this.position = position;
        this.receipt = receipt;
        this.product = product;
        this.user = user;
        this.editable = editable;
        this.quantityEnabled = quantityEnabled;
        this.priceEnabled = priceEnabled;
        this.posTextEditable = posTextEditable;
        this.memoEditable = memoEditable;
        this.weighable = weighable;
        this.toggleVisible = toggleVisible;
        this.addDiscountVisible = addDiscountVisible;
        this.variantsVisible = variantsVisible;
        this.balanceEditable = balanceEditable;
        this.twoDecimalPrice = twoDecimalPrice;
        this.templateAllowed = templateAllowed;
        this.quantityAllowed = quantityAllowed;
        this.cancelAllowed = cancelAllowed;
        this.selectAllDisabled = selectAllDisabled;
        this.showAdditionalButton = showAdditionalButton;
        this.decimalPlaces = decimalPlaces;
        this.priceLevel = priceLevel;
        this.focusTarget = focusTarget;
        this.unit = unit;
        this.infoText = infoText;
    }

    /** The gross sales price of one unit. */
    public double getUnitPrice() {
        return position.getSalesPriceGross();
    }

    /** The gross total of the position. */
    public double getAmount() {
        return position.getSalesTotalGross();
    }
}
