package app.pricing;

import app.core.TypedHolder;

/**
 * The constructor fixes item, unit, quantity and label. count and total are mutable and start at
 * zero. In a money count, unit (also read as price) is the denomination's value, quantity the
 * weight of one piece, label the image path, count the number of pieces and total their measured
 * weight.
 */
public final class PriceLine {

    public final TypedHolder item;
    public final double quantity;

    public final String labelKey;
    public final String label;
    public final double unit;
    public final double price;

    public int count = 0;

    public double total = 0.0d;

    public PriceLine(TypedHolder item, double unit, double quantity, String labelKey) {
        this.item = item;
        this.unit = unit;
        this.price = unit;
        this.quantity = quantity;
        this.labelKey = labelKey;
        this.label = labelKey;
    }
}
