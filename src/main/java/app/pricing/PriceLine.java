package app.pricing;

import app.core.TypedHolder;

/**
 * The constructor fixes item, unit, quantity and label. count and amount are mutable and start at
 * zero.
 */
public final class PriceLine {

    public final TypedHolder item;
    public final double quantity;

    public final String labelKey;
    public final double unit;

    public int count = 0;

    public double amount = 0.0d;

    public PriceLine(TypedHolder item, double unit, double quantity, String labelKey) {
        this.item = item;
        this.unit = unit;
        this.quantity = quantity;
        this.labelKey = labelKey;
    }
}
