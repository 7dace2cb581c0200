/*
 * Holds an account's currency and an optional holder name, normalized so that blank text becomes
 * null; equality covers both fields, while the hash and the text form use only the currency.
 */
package billing;

import app.receipt.layout.Money2;

import support.types.ObjectUtils;

import text.TextUtils2;

public final class Account {

    public final Money2 currency;
    public final String holder;

    public Account(Money2 currency, String holder) {
        this.currency = currency;
        String trimmed;
        // Trims the holder, and stores null for a null, trimmed-null or blank holder, so an
        // account built with "  " equals one built with null.
        if (holder == null || (trimmed = TextUtils2.trim(holder).toString()) == null || TextUtils2.isBlank(trimmed)) {
            trimmed = null;
        }
        this.holder = trimmed;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Account)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Account other = (Account) obj;
        return ObjectUtils.areEqual(this.currency, other.currency) && ObjectUtils.areEqual(this.holder, other.holder);
    }

    public final int hashCode() {
        return this.currency.hashCode();
    }

    public final String toString() {
        return this.currency.toString();
    }
}
