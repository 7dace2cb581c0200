/*
 * Plain mutable holder for redemption and upvalue sums, net and gross, together with a balance
 * number and text.
 */
package app.receipt;

public final class PriceSummary {

    public double redemptionGross;

    public double upvalueGross;

    public double redemptionNet;

    public double upvalueNet;

    public String balanceNumber;

    public String balanceText;
}
