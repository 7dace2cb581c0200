/*
 * Key pairing a product name with its store; equality needs equal stores and names that
 * Regions.textEquals accepts with its flag off.
 */
package billing;

import java.util.Locale;

import support.types.ObjectUtils;

import text.Regions;

public final class ProductKey {

    public final String name;
    public final ProductId store;

    public ProductKey(String name, ProductId store) {
        this.name = name;
        this.store = store;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ProductKey)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        ProductKey other = (ProductKey) obj;
        if (!ObjectUtils.areEqual(this.store, other.store) || !Regions.textEquals(this.name, other.name, false)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash uses only the name, lower-cased with Locale.US, and leaves the store out, so
        // keys for one name in different stores share a bucket.
        return this.name.toLowerCase(Locale.US).hashCode();
    }

    public final String toString() {
        return this.name + ":" + this.store;
    }
}
