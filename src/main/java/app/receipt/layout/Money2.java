/*
 * Holds a long amount together with its currency. The string constructor trims the code and
 * resolves it through CurrencyLookup.requireByCode, so an unknown code throws. compareTo only
 * orders amounts of the same currency; a mismatch is raised through ActionResult.throwJob.
 */
package app.receipt.layout;

import app.dispatch.ActionResult;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Objects;

import text.TextUtils2;
import support.types.ObjectUtils;

@SuppressWarnings({"java:S1210", "rawtypes"})
public final class Money2 implements Comparable {

  public final Currency currency;
  public final long amount;

  @SuppressWarnings("java:S1874")
  public Money2(long amount, String currencyCode) {
    // The code must be non-null and resolvable, otherwise construction fails before any field is
    // set.
    this(amount, CurrencyLookup.requireByCode(TextUtils2.trimmed(currencyCode)
            .toString()));
  }

  public Money2(long amount, Currency currency) {
    this.amount = amount;
    this.currency = currency;
    // Requires a non-null currency, since getDefaultFractionDigits is called on it here.
    BigDecimal.valueOf(amount)
            .movePointLeft(currency.getDefaultFractionDigits());
  }

  @Override
  public int compareTo(Object other) {
    Money2 o = (Money2) other;
    // A null argument passes this check and then throws NullPointerException at o.amount below.
    if (o != null && !ObjectUtils.equal(currency, o.currency)) {
      new ActionResult(null, null,
              320, Integer.valueOf(1020), 0,
              null, "invalid amount: " + o + " != " + this, null, 3535).throwJob();
    }
    // Subtracting and taking the sign gives -1, 0 or 1; for example 300 against 500 gives -1.
    return Long.signum(amount -
            (o
                    .amount
            ));
  }


  @Override
  public boolean equals(Object other) {
    if ((other) instanceof Money2) {
      if (this != other) {
        Money2 o = (Money2) other;
        return amount == o.amount
          && ObjectUtils.equal(currency, o.currency);
      }
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Objects.hash(amount, currency);
  }

  @Override
  public String toString() {
    return amount + " " + currency;
  }

}
