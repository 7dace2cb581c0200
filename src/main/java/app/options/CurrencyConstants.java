/*
 * Exposes ZERO, set to 0 in a static initializer that also resolves the DKK currency and derives
 * minus one shifted by its fraction digits.
 */
package app.options;

import app.receipt.layout.CurrencyLookup;
import java.math.BigDecimal;
import java.util.Currency;
import text.TextUtils2;

public abstract class CurrencyConstants {

    public static final int ZERO;

    static {
        ZERO = 0;
        Currency currency = CurrencyLookup.requireByCode(TextUtils2.trim("DKK").toString());
        BigDecimal.valueOf(-1L).movePointLeft(currency.getDefaultFractionDigits());
    }
}
