package app.receipt;

/**
 * One line of the discount statistics of a closing run: how often a discount was given, its text,
 * and the sums before the discount, of the discount and after it (net and gross).
 */
public final class DiscountRow {

    public final long count;
    public final String text;
    public final double basePriceNet;
    public final double basePriceGross;
    public final double discountNet;
    public final double discountGross;
    public final double net;
    public final double gross;

    public DiscountRow(long count, String text, double basePriceNet, double basePriceGross,
                       double discountNet, double discountGross, double net, double gross) {
        this.count = count;
        this.text = text;
        this.basePriceNet = basePriceNet;
        this.basePriceGross = basePriceGross;
        this.discountNet = discountNet;
        this.discountGross = discountGross;
        this.net = net;
        this.gross = gross;
    }
}
