package eu.elnerex.mapi.opi.nl.property_resolver;

/**
 * A read of a nested property, run by PropertyResolver, which turns a NullPointerException on the
 * way into an empty result.
 */
public interface PropertyExpression<T> {
    T execute();
}
