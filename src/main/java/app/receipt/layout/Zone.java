package app.receipt.layout;

import java.util.Currency;
import java.util.Locale;

import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;

/**
 * The countries the app knows, with their ISO 3166 codes (alpha-2, alpha-3, numeric), language
 * and ISO 4217 currency. code, id and route are the alpha-2, alpha-3 and numeric codes as the
 * lookup tables of ReceiptLayout key them; BY_ALPHA2, BY_ALPHA3 and BY_NUMERIC are those tables.
 */
public enum Zone {
    Denmark("DK", "DNK", 208, "da", "DKK"),
    UnitedStatesOfAmerica("US", "USA", 840, "en", "USD");

    public static final LazyValue BY_ALPHA2 = AppUtils.createLazyByMode(LazyMode.PUBLICATION, ReceiptLayout.indexByCode);
    public static final LazyValue BY_ALPHA3 = AppUtils.createLazyByMode(LazyMode.PUBLICATION, ReceiptLayout.indexById);
    public static final LazyValue BY_NUMERIC = AppUtils.createLazyByMode(LazyMode.PUBLICATION, ReceiptLayout.indexByRoute);
    /** The tables by which a zone is found from a code. */
    public static final Object LOOKUP = ReceiptLayout.indexByCode;

    public final String alpha2;
    public final String alpha3;
    public final int numeric;
    public final String language;
    public final String currencyCode;

    /** The alpha-2 code (key of BY_ALPHA2). */
    public final String code;
    /** The alpha-3 code (key of BY_ALPHA3). */
    public final String id;
    /** The numeric code (key of BY_NUMERIC). */
    public final Integer route;
    /** The alpha-2 code, as a locale names its country. */
    public final String countryCode;
    /** The alpha-2 code, as the zone is named in stored data. */
    public final String name;
    /** The zone this one is grouped under; none of these zones is grouped. */
    public final LazyValue lazyGroup = () -> null;

    Zone(String alpha2, String alpha3, int numeric, String language, String currencyCode) {
        this.alpha2 = alpha2;
        this.alpha3 = alpha3;
        this.numeric = numeric;
        this.language = language;
        this.currencyCode = currencyCode;
        this.code = alpha2;
        this.id = alpha3;
        this.route = numeric;
        this.countryCode = alpha2;
        this.name = alpha2;
    }

    public Currency getCurrency() {
        return Currency.getInstance(currencyCode);
    }

    public Currency currency() {
        return getCurrency();
    }

    /** The locale of the zone's language in the zone's country, e.g. da_DK. */
    public static Locale localeOf(Zone zone) {
        return new Locale(zone.language, zone.alpha2);
    }

    public static Locale toLocale(Zone zone) {
        return localeOf(zone);
    }

    public Locale toLocale() {
        return localeOf(this);
    }
}
