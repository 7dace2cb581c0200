package rules;

import java.util.Locale;
import text.Regions;
import text.TextUtils2;

/**
 * A locale given as a language tag; underscores are accepted as separators.
 */
public final class LocaleAttribute extends Attribute2 {

    public final Locale locale;

    public LocaleAttribute(String locale) {
        super("locale",5,0);
        // A null or empty tag is rejected before any parsing.
        if (TextUtils2.isEmpty(locale)) {
            throw new IllegalArgumentException();
        }
        // Underscores become hyphens first, so "de_CH" is read as the tag "de-CH".
        this.locale = Locale.forLanguageTag(Regions.replaceChars(locale,"_","-"));
    }

    @Override
    public String toString() {
        return super.toString()+"="+locale;
    }
}
