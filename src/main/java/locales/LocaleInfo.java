package locales;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Facts about locales.
 */
public final class LocaleInfo {
    private LocaleInfo() {
    }

    /** View.LAYOUT_DIRECTION_RTL for right-to-left scripts, View.LAYOUT_DIRECTION_LTR otherwise. */
    public static int layoutDirectionOf(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
