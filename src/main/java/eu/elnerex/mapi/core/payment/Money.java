/*
 * Pairs a BigDecimal amount with a Currency and compares amounts by numeric value rather than by
 * scale. The EUR factories round every amount to two decimals, half up. USD and the public
 * constructor keep the amount as given. Equality maps any zero to an unscaled zero and strips
 * trailing zeros before comparing, so 1.5 and 1.50 are equal.
 */
package eu.elnerex.mapi.core.payment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;

/**
 * Amount of money in a currency, backed by a big decimal.
 */
public class Money {

  private final BigDecimal value;

  private final Currency currency;

  public Money(BigDecimal amount,
               Currency currency) {
    this.value = amount;
    this.currency = currency;
  }

  public static Money EUR(int amount) {
    return EUR(new BigDecimal(amount));
  }

  public static Money EUR(double amount) {
    return EUR(new BigDecimal(amount));
  }

  public static Money EUR(BigDecimal amount) {
    return new Money(scalify(amount), Currency.getInstance("EUR"));
  }

  public static Money USD(BigDecimal amount) {
    return new Money(amount, Currency.getInstance("USD"));
  }

  private static BigDecimal scalify(BigDecimal amount) {
    // For example, 2.345 becomes 2.35, 2.344 becomes 2.34, and an int amount of 5 becomes 5.00.
    return amount.setScale(2, BigDecimal.ROUND_HALF_UP);
  }

  public Currency currency() {
    return currency;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Money money = (Money) o;

    // BigDecimal.equals on its own would treat 1.50 and 1.5 as different because their scales
    // differ, so both sides are normalised first. Zero is replaced by a scale-zero value so that
    // 0.00 and 0 also compare equal.
    if (value != null
            ? money.value == null
                || !(value.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
                                    : value.stripTrailingZeros())
                    .equals(money.value.signum() == 0
                                ? new BigDecimal(BigInteger.ZERO, 0)
                                : money.value.stripTrailingZeros())
            : money.value != null) {
      return false;
    }
    return currency != null ? currency.equals(money.currency) : money.currency == null;
  }

  public Currency getCurrency() {
    return currency;
  }

  public BigDecimal getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    int result = value != null ? value.hashCode() : 0;
    result = 31 * result + (currency != null ? currency.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Money{" +
               "value=" + value +
               ", currency=" + currency +
               '}';
  }

  public BigDecimal value() {
    return value;
  }

}
