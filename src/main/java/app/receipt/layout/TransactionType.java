/*
 * Two transaction kinds whose getName returns the constant name.
 */
package app.receipt.layout;

@SuppressWarnings({"unused", "deprecation"})
public enum TransactionType implements Described {
  PURCHASE, REFUND;

  @Override
  public final String getName() {
    return this.name();
  }
}
