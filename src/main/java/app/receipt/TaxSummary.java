/*
 * Plain mutable holder for a rate with its net, tax and gross sums, redemption and upvalue sums,
 * and display texts.
 */
package app.receipt;

public final class TaxSummary {

    public double rate;

    public double net;

    public double tax;

    public double gross;

    public String label;

    public String currency;

    public double redemptionGross;

    public double upvalueGross;

    public double redemptionNet;

    public double upvalueNet;

    public String customerText;

    public String balanceText;
}
