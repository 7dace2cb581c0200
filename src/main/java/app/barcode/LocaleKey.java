/*
 * Identifies a template variant by upper-cased language and country codes plus a Locale.
 * Value-based equals and hashCode let it serve as a map key. Iterating a key walks a set built
 * lazily from that key, and TemplateCache scans this set for fallback templates.
 */
package app.barcode;

import androidx.lifecycle.k0_2;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class LocaleKey implements Iterable<LocaleKey>, lb.a_2 {

    public final String language;
    public final String country;
    public final Locale locale;
    // the same as language and country: callers build keys from a name and a variant
    public final String name;
    public final String variant;

    public final Object lazySet;

    public LocaleKey(String language, String country, Locale locale) {
        String lr = null;
        // Language and country are kept only when they are non-null and not rejected by rb.e_2.V.
        // Locale.ROOT makes upper-casing independent of the device locale, so "en" becomes "EN"
        // even under a Turkish default.
        if ((language != null ? (rb.e_2.V(language) ? null : language) : null) != null) {
            Locale rootLocale = Locale.ROOT;
            String upper = language.toUpperCase(rootLocale);
            lr = upper;
        }
        this.language = lr;
        String cr = null;
        if ((country != null ? rb.e_2.V(country) ? null : country : null) != null) {
            String upperCountry = country.toUpperCase(Locale.ROOT);
            cr = upperCountry;
        }
        country = cr;
        this.country = country;
        this.locale = locale;
        this.name = this.language;
        this.variant = this.country;
        // The lazy value receives this key, and it is created only after every field above has
        // been assigned.
        Object lv = t.a_2.J(base.LazyMode.PUBLICATION, new k0_2(13, this));
        this.lazySet = lv;
    }

    @Override
    public final String toString() {
        // Prints as (LANG,COUNTRY,locale), e.g. (EN,US,en_US).
        StringBuilder sb = (new StringBuilder()).append("(").append(this.language).append(",").append(this.country).append(",");
        Locale localeValue = this.locale;
        return sb.append(localeValue).append(")").toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof LocaleKey)) {
            return false;
        } else if (this == other) {
            return true;
        } else {
            String language = this.language;
            return kb.c_2.a(language, ((LocaleKey) other).language) && kb.c_2.a(this.country, ((LocaleKey) other).country) && kb.c_2.a(this.locale, ((LocaleKey) other).locale);
        }
    }

    @Override
    public final int hashCode() {
        Object[] v = new Object[]{this.language, this.country, this.locale};
        return Objects.hash(v);
    }

    @Override
    public final Iterator iterator() {
        // Each call to iterator reads the lazy value, which builds the set on its first use.
        Object v = ((base.LazyValue) this.lazySet).getValue();
        return ((Set) v).iterator();
    }
}
