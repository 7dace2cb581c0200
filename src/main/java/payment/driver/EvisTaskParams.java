/*
 * Carries the reader address, driver info and amount for one card debit.
 */
package payment.driver;

public final class EvisTaskParams {
    public String deviceAddress;
    public String deviceInfo;
    public int amount;
}
