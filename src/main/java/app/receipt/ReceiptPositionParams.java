/*
 * Immutable set of values describing one receipt line, handed around as a ReceiptLine. Every field
 * is final and set exactly once by the constructor, from the argument of the same name.
 */
package app.receipt;

import java.util.HashMap;

import app.async.ReceiptStatus;
import config.ReceiptLine;
import app.settings3.Snapshot;

public final class ReceiptPositionParams implements ReceiptLine {

    public final String label;

    public final Snapshot extra;

    public final HashMap attributes;

    public final ReceiptStatus status;

    public final String name;

    public final double price;

    public final double amount;

    public final double discount;

    public final double surcharge;

    public final double tax;

    public final double rate;

    public final boolean flagged;

    public final int count;

    public final double weight;

    public final String unit;

    public final String code;

    public final long startId;

    public final long endId;

    /**
     * The arguments follow the field order except that label, extra and the params map come last.
     * The map is stored as attributes by reference, so later changes to it by the caller show
     * through.
     */
    public ReceiptPositionParams(ReceiptStatus status, String name, double price, double amount, double discount, double surcharge, double tax, double rate, boolean flagged, int count, double weight, String unit, String code, long startId, long endId, String label, Snapshot extra, HashMap params) {
        this.status = status;
        this.name = name;
        this.price = price;
        this.amount = amount;
        this.discount = discount;
        this.surcharge = surcharge;
        this.tax = tax;
        this.rate = rate;
        this.flagged = flagged;
        this.count = count;
        this.weight = weight;
        this.unit = unit;
        this.code = code;
        this.startId = startId;
        this.endId = endId;
        this.label = label;
        this.extra = extra;
        this.attributes = params;
    }
}
