/*
 * Wraps a name whose key is upper-cased once at construction, so equality, hashing and the text
 * form all go through that key alone; display and detail never affect comparison.
 */
package billing;

import java.util.Locale;

import support.types.ObjectUtils;

public final class CaseInsensitiveName {
    public final String display;
    public final String detail;
    public final String key;

    public CaseInsensitiveName(String key, String display, String detail) {
        this.display = display;
        this.detail = detail;
        // Locale.US keeps the case mapping fixed whatever the device locale, so "paid" becomes
        // "PAID"; a null key throws here.
        this.key = key.toUpperCase(Locale.US);
    }


    public final boolean equals(Object obj) {
        if (!(obj instanceof CaseInsensitiveName)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return ObjectUtils.areEqual(this.key, ((CaseInsensitiveName) obj).key);
    }

    public final int hashCode() {
        return this.key.hashCode();
    }

    public final String toString() {
        return this.key;
    }
}
