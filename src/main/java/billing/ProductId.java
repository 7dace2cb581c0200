/*
 * Product identifier whose identity is its value alone: equality, hash, getId and the text form
 * all use value, while the label is only returned by getName.
 */
package billing;

import java.util.concurrent.ConcurrentHashMap;

import app.receipt.layout.Keyed;

import support.types.ObjectUtils;

public final class ProductId implements Keyed {
    /**
     * Static map shared by every instance, created with room for four entries and a load factor of
     * 1.0.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap(4, 1.0f);
    public final String value;

    public final String label;

    public ProductId(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ProductId)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return ObjectUtils.areEqual(this.value, ((ProductId) obj).value);
    }

    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String getId() {
        return this.value;
    }

    @Override
    public final String getName() {
        return this.label;
    }

    public final String toString() {
        return this.value;
    }
}
