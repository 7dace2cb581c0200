/*
 * A name made of a namespace, a local name and a labeled type; equality needs all three to match,
 * while the hash uses only the type, which therefore must be non-null.
 */
package billing;

import java.util.concurrent.ConcurrentHashMap;

import text.util.StringUtils;

import app.helper.DbUtility;
import app.receipt.layout.Labeled;

import support.types.ObjectUtils;

public final class TypedName {

    /**
     * Static map shared by every instance, created with room for four entries and a load factor of
     * 1.0.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap(4, 1.0f);
    public final String namespace;
    public final String localName;
    public final Labeled type;

    public TypedName(String namespace, String localName, Labeled type) {
        this.namespace = namespace;
        this.localName = localName;
        this.type = type;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof TypedName)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        TypedName other = (TypedName) obj;
        return ObjectUtils.areEqual(this.namespace, other.namespace) && ObjectUtils.areEqual(this.localName, other.localName) && ObjectUtils.areEqual(this.type, other.type);
    }

    public final int hashCode() {
        return this.type.hashCode();
    }

    public final String toString() {
        String str = this.namespace;
        // The text form uses the type's name, not localName: when normalizeTrim keeps the
        // namespace, namespace "pos" and type name "Card" give "pos:Card"; otherwise just "Card".
        boolean hasNamespace = DbUtility.normalizeTrim(str) != null;
        String qualified = hasNamespace ? StringUtils.concat(str, ":", this.type.getName()) : null;
        return qualified == null ? this.type.getName() : qualified;
    }
}
