/*
 * Evaluates a PropertyExpression and returns an empty Optional when the evaluation throws
 * NullPointerException or yields null, because Optional.of throws that same exception for null.
 */
package eu.elnerex.mapi.opi.nl.property_resolver;

import java.util.Optional;

public class PropertyResolver {
	public static <T> Optional<T> resolve(PropertyExpression<T> propertyExpression) {
		try {
			return Optional.of(propertyExpression.execute());
		} catch (NullPointerException e) {
			return Optional.empty();
		}
	}
}
