/*
 * Converts between BigDecimal amounts and their text form with exactly two decimals, a dot
 * separator and no grouping. The Object overloads cast their argument and delegate to the typed
 * methods.
 */
package eu.elnerex.mapi.opi.nl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyConverter {
    public Object marshal(Object value) {
        return this.marshal((BigDecimal)value);
    }

    public Object unmarshal(Object value) {
        return this.unmarshal((String)value);
    }

    public String marshal(BigDecimal decimal) {
        // Rounding happens before formatting with HALF_UP, so 12.345 becomes "12.35" and 7 becomes
        // "7.00".
        decimal = decimal.setScale(2, RoundingMode.HALF_UP);
        DecimalFormat format = new DecimalFormat("########.##", DecimalFormatSymbols.getInstance(Locale.US));
        format.setDecimalSeparatorAlwaysShown(true);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format.format(decimal);
    }

    public BigDecimal unmarshal(String text) {
        return new BigDecimal(text);
    }
}
