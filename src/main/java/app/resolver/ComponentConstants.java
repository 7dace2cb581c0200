/*
 * Holds the filter with prefix "*" that ComponentFinder treats as matching any package.
 */
package app.resolver;

public abstract class ComponentConstants {
    public static final PackageFilter WILDCARD = new PackageFilter("*", null);
}
