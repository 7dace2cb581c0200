/*
 * Supplies locale keys, reusing one shared empty key when nothing identifies a locale.
 */
package app.barcode;

import java.util.Locale;

public abstract class LocaleKeys {
    public static final LocaleKey EMPTY = (new LocaleKey((String) null, (String) null, (Locale) null));
    public static final LocaleKey DEFAULT = EMPTY;

    public static final LocaleKey of(String language, String country, Locale locale) {
        // Returns the shared EMPTY only when language and country both fail this check and locale
        // is null. Any other input gets a new key, and because equality is by value, that key
        // still equals EMPTY if all its fields end up null.
        if ((language != null ? (rb.e_2.V(language) ? null : language) : null) == null && (country != null ? (rb.e_2.V(country) ? null : country) : null) == null) {
            if (locale == null) {
                return EMPTY;
            }
        }

        return new LocaleKey(language, country, locale);
    }

    public static final LocaleKey create(String language, String country, Locale locale) {
        return of(language, country, locale);
    }
}
