/*
 * Resolves java.util.Currency from ISO 4217 numeric codes, three-letter codes or a locale,
 * returning null rather than throwing on failure; only requireByCode throws. Numeric lookups scan
 * the Android ICU currency set and keep each hit in a shared map, so later calls for the same code
 * skip the scan. findByCode feeds both fromLocale and requireByCode.
 */
package app.receipt.layout;

import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CurrencyLookup {

  /**
   * Captured once at class load; a numeric match is accepted only if ICU reports the currency as
   * available on this date.
   */
  public static final Date startDate = new Date();
  /**
   * Only successful numeric lookups are stored, so a code that misses repeats the full ICU scan on
   * every call.
   */
  public static final ConcurrentHashMap<Integer, Currency>
      CACHE = new ConcurrentHashMap<>();

  public static Currency findByNumericCode(int code) {
    Integer key = code;
    Currency currency = CACHE.get(key);
    if (currency != null) {
      return currency;
    }
    try {
      Set<android.icu.util.Currency> currencies = android.icu.util.Currency.getAvailableCurrencies();
      for (android.icu.util.Currency c : currencies) {
        String currencyCode = c.getCurrencyCode();
        // The first currency in the set's iteration order that has this numeric code and passes
        // the date check wins.
        if (c.getNumericCode() == code && android.icu.util.Currency.isAvailable(currencyCode, startDate, startDate)) {
          currency = Currency.getInstance(currencyCode);
          CACHE.put(code, currency);
          return currency;
        }
      }
    } catch (Throwable e) {
      // treated as not found
    }
    return null;
  }

  /**
   * For a Locale this delegates to Currency.getInstance, and any exception it throws, for a null
   * or unsupported locale, comes back as null.
   */
  public static Currency fromLocale(Locale locale) {
    Currency result = null;
    try {
      if ((Object) locale instanceof CharSequence) {
        CharSequence chars = (CharSequence) (Object) locale;
        int i = 0, len = chars.length();
        // Advances over leading digits one code point at a time; i reaching len means the text is
        // all digits. For example "123" goes to the numeric lookup and "ABC" to findByCode, while
        // empty text makes parseInt throw, which is caught as null.
        while (i < len) {
          int point = Character.codePointAt(chars, i);
          if (Character.isDigit(point)) {
            i += Character.charCount(point);
          } else {
            break;
          }
        }
        // digits only: numeric ISO code, otherwise an alphabetic one
        if (i >= len) {
          result = findByNumericCode(Integer.parseInt(locale.toString()));
        } else {
          result = findByCode(locale.toString());
        }
      } else {
        result = Currency.getInstance(locale);
      }
    } catch (Throwable e) {
      // treated as not found
    }
    return result != null ? result : null;
  }

  public static Currency findByCode(String code) {
    // Only codes of exactly three characters are tried, upper-cased with Locale.US so "usd" and
    // "USD" resolve alike. An unknown code makes getInstance throw, which becomes null.
    if (code.length() == 0x3) {
      try {
        Currency currency
            = Currency.getInstance(code.toUpperCase(Locale.US));
        return currency;
      } catch (IllegalArgumentException e) {
        // treated as not found
      }
    }
    return null;
  }

  /**
   * Same as findByCode, but throws IllegalArgumentException with the code in its message when
   * nothing matches.
   */
  public static Currency requireByCode(String code) {
    Currency result
        = findByCode(code);
    if (result == null) {
      throw new IllegalArgumentException("!" + (code));
    }
    return result;
  }
}
