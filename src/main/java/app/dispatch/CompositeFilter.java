/*
 * Combines two filter expressions with a binary operator coded as an int: 1 for OR, 2 for AND. Any
 * other value is evaluated as XOR in matches, although toString prints XOR only for 3. Equality
 * and hashing use the operator and both sides, and size is the sum of both sides.
 */
package app.dispatch;

import java.util.Objects;
import enums.BarcodeTypes;
import support.types.ObjectUtils;

public final class CompositeFilter
implements FilterExpression {
    public final int operator;
    public final FilterExpression left;
    public final FilterExpression right;

    @Override
    public final boolean matches(Capabilities capabilities) {
        // The left side is evaluated first. Both sides are always evaluated, because | and & on
        // booleans do not short-circuit.
        boolean a2 = this.left.matches(capabilities);
        switch (this.operator) {
            case 1: {
                return this.right.matches(capabilities) | a2;
            }
            case 2: {
                return this.right.matches(capabilities) & a2;
            }
            default: 
        }
        return this.right.matches(capabilities) ^ a2;
    }

    @Override
    public final FilterExpression simplify(boolean negated, boolean requireNormal) {
        // Only one side is kept: negated picks left, otherwise right. With requireNormal, that
        // side is then simplified with both flags true.
        FilterExpression side = negated ? this.left : this.right;
        return requireNormal ? side.simplify(true, true) : side;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof CompositeFilter)) return false;
        if (other == this) return true;
        CompositeFilter filter = (CompositeFilter) other;
        if (this.operator != filter.operator) {
            return false;
        }
        if (!ObjectUtils.areEqual(this.left, filter.left)) return false;
        if (!ObjectUtils.areEqual(this.right, filter.right)) return false;
        return true;
    }

    @Override
    public final int getSize() {
        return this.left.getSize() + this.right.getSize();
    }

    @Override
    public final int hashCode() {
        // The operator is hashed through BarcodeTypes.toKey rather than as the raw int.
        return Objects.hash(BarcodeTypes.toKey(this.operator), this.left, this.right);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("(");
        stringBuilder.append(this.left).append(" ");
        int operator = this.operator;
        // The nested ternary maps 1, 2 and 3 to OR, AND and XOR, and anything else to "null". For
        // example, operator 2 with sides a and b gives "(a AND b)".
        return stringBuilder.append(operator != 1 ? operator != 2 ? operator != 3 ? "null" : "XOR" : "AND" : "OR").append(" ").append(this.right).append(")").toString();
    }

    public CompositeFilter(int operator, FilterExpression left, FilterExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }
}
