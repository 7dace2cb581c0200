/*
 * An immutable holder: all fields are final and are set only by the constructor. grossSum and
 * discount are boxed Doubles, so either can be null, unlike quantity, which always has a number.
 */
package app.cashbox.ui;

/**
 * A receipt position that arrived while no receipt could take it; MainActivity adds it later.
 */
public final class ExternalOrderEntry {

    public final long productId;
    public final double quantity;
    public final boolean forceSingle;
    public final boolean alterQuantity;
    public final boolean alterGrossSum;
    public final Double grossSum;
    public final Double discount;
    public final String text;

    public ExternalOrderEntry(long productId, double quantity, boolean forceSingle, boolean alterQuantity,
                              boolean alterGrossSum, Double grossSum, Double discount, String text) {
        this.productId = productId;
        this.quantity = quantity;
        this.forceSingle = forceSingle;
        this.alterQuantity = alterQuantity;
        this.alterGrossSum = alterGrossSum;
        this.grossSum = grossSum;
        this.discount = discount;
        this.text = text;
    }
}
