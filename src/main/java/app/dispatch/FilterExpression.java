/*
 * Contract for filter trees: size, matching against capabilities, and simplify. normalize
 * delegates to simplify, which by default returns the expression unchanged.
 */
package app.dispatch;

public interface FilterExpression {
    public int getSize();

    public boolean matches(Capabilities capabilities);

    default public FilterExpression simplify(boolean negated, boolean requireNormal) {
        return this;
    }

    default public FilterExpression normalize(boolean negated, boolean requireNormal) {
        return simplify(negated, requireNormal);
    }
}
