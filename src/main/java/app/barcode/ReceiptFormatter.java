/*
 * Formats dates, times and currency names for receipts from one FormatSettings. Its date and time
 * formats are taken through cloneFormat from the settings. formatDate locks whichever DateFormat
 * it is handed while formatting. The currency output depends on a style number: 1 gives the
 * currency code, 2 gives the symbol in the locale with a country, and any other number gives null.
 * Equality follows the settings, and the hash follows the locale.
 */
package app.barcode;

import app.dispatch.ByteList;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import providers.Providers;

import java.text.DateFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class ReceiptFormatter {
    public static final ByteList sharedBuilder = new ByteList(29);
    /**
     * Companion refers to the same object as sharedBuilder.
     */
    public static final ByteList Companion = sharedBuilder;
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public static final Object sharedLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, Providers.DEFAULT);
    public final FormatSettings settings;
    public final Formats formats;

    /** The date and time formats that moments are written in, copies of the settings' ones. */
    public static final class Formats {
        public final DateFormat date;
        public final DateFormat time;

        Formats(DateFormat date, DateFormat time) {
            this.date = date;
            this.time = time;
        }
    }

    public ReceiptFormatter(FormatSettings formatSettings) {
        this.settings = formatSettings;
        this.formats = new Formats(ByteList.cloneFormat(formatSettings.dateFormat), ByteList.cloneFormat(formatSettings.timeFormat));
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new FormatFactory(this, 0));
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new FormatFactory(this, 4));
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new FormatFactory(this, 2));
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new FormatFactory(this, 3));
        new ConcurrentHashMap();
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new FormatFactory(this, 1));
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new FormatFactory(this, 5));
    }

    // Falls back to the default locale's country when the configured locale has none.
    public static Locale localeWithCountry(ReceiptFormatter receiptFormatter) {
        Locale locale = receiptFormatter.settings.locale;
        String country = locale.getCountry();
        if (country != null && !StringsKt.isBlank(country)) {
            return locale;
        }
        // For example, locale fr with default locale en_US gives fr_US; if the default has no
        // country either, the country stays empty.
        String defaultCountry = Locale.getDefault().getCountry();
        return new Locale(locale.getLanguage(),
                defaultCountry == null || StringsKt.isBlank(defaultCountry) ? "" : defaultCountry);
    }

    /** The receipt formatter of a locale, made once per locale. */
    public static ReceiptFormatter forLocale(Locale locale) {
        return ByteList.forLocale(locale);
    }

    /** The locale that amounts are formatted in: the configured one, with a country. */
    public final Locale getLocale() {
        return localeWithCountry(this);
    }

    public final String formatDate(long j, DateFormat fmt) {
        String string;
        // DateFormat keeps mutable state while formatting, so the format is locked during the
        // call; threads that share one format object are serialized here.
        synchronized (fmt) {
            string = fmt.format(Long.valueOf(j));
        }
        return string;
    }

    public final String formatMillis(long millis, DateFormat fmt) {
        return formatDate(millis, fmt);
    }

    public final String formatCurrency(Currency currency, Integer num) {
        int style;
        // An explicit style argument overrides the settings' currency style.
        if (num != null) {
            style = num;
        } else {
            style = this.settings.currencyStyle.style();
        }
        if (style == 1) {
            return currency.getCurrencyCode();
        }
        // Style 2 with USD in en_US gives $. Any style other than 1 or 2 returns null.
        return style == 2 ? currency.getSymbol(localeWithCountry(this)) : null;
    }

    public final String currencySymbol(Currency currency, Integer style) {
        return formatCurrency(currency, style);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ReceiptFormatter)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        FormatSettings settings = ((ReceiptFormatter) obj).settings;
        FormatSettings formatSettings = this.settings;
        return Intrinsics.areEqual(formatSettings, settings);
    }

    @Override
    public final int hashCode() {
        // Hashes on the locale only, matching FormatSettings.hashCode, so formatters with equal
        // settings hash alike.
        return this.settings.locale.hashCode();
    }

    @Override
    public final String toString() {
        return String.valueOf(this.settings.locale);
    }
}
