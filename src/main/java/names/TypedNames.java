package names;

import app.receipt.layout.Labeled;

import billing.TypedName;

/**
 * Interning of TypedName values: equal names share one instance, kept in TypedName.cache.
 */
public final class TypedNames {

    private TypedNames() {
    }

    /**
     * Returns the cached TypedName equal to (namespace, localName, type), caching a new one when
     * there is none. When callers race, the first one stored wins.
     */
    @SuppressWarnings("unchecked")
    public static TypedName getOrCreate(String namespace, String localName, Labeled type) {
        TypedName candidate = new TypedName(namespace, localName, type);
        Object existing = TypedName.cache.putIfAbsent(candidate, candidate);
        return existing != null ? (TypedName) existing : candidate;
    }
}
