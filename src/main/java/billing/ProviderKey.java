/*
 * Key pairing a name with a provider code; equality needs equal providers and names that
 * Regions.textEquals accepts with its flag on, and the text form joins the two with a dash.
 */
package billing;

import java.util.Locale;
import java.util.Objects;

import app.receipt.layout.CodeName;

import support.types.ObjectUtils;

import text.Regions;

public final class ProviderKey {

    public final String name;
    public final CodeName provider;

    public ProviderKey(String name, CodeName provider) {
        this.name = name;
        this.provider = provider;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ProviderKey)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        ProviderKey other = (ProviderKey) obj;
        if (!ObjectUtils.areEqual(this.provider, other.provider) || !Regions.textEquals(this.name, other.name, true)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Upper-casing the name with Locale.US before hashing makes "visa" and "VISA" hash alike;
        // the provider is mixed in as well.
        return Objects.hash(new Object[]{this.name.toUpperCase(Locale.US), this.provider});
    }

    public final String toString() {
        return this.name + "-" + this.provider;
    }
}
