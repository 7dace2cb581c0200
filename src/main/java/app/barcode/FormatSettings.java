/*
 * Holds the locale, date format, time format and currency style that a ReceiptFormatter works
 * from. Equality covers all four, but the hash and the printed form use only the locale.
 */
package app.barcode;

import java.text.DateFormat;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class FormatSettings {
    public final DateFormat dateFormat;
    public final DateFormat timeFormat;
    public final CurrencyStyle currencyStyle;
    public final Locale locale;

    public FormatSettings(Locale locale, DateFormat dateFormat, DateFormat timeFormat,
            CurrencyStyle currencyStyle) {
        this.locale = locale;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.currencyStyle = currencyStyle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FormatSettings)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // The currency styles are compared by their style number, not as objects, so two different
        // CurrencyStyle instances that both return 1 count as equal.
        FormatSettings formatSettings = ((FormatSettings) obj);
        return Intrinsics.areEqual(this.locale, formatSettings.locale)
                && Intrinsics.areEqual(this.dateFormat, formatSettings.dateFormat)
                && Intrinsics.areEqual(this.timeFormat, formatSettings.timeFormat)
                && this.currencyStyle.style() == formatSettings.currencyStyle.style();
    }

    @Override
    public final int hashCode() {
        // Hashes on the locale alone. Equal settings share a locale, so they hash alike.
        return this.locale.hashCode();
    }

    @Override
    public final String toString() {
        return String.valueOf(this.locale);
    }
}
