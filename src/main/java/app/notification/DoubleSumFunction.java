/*
 * Adds two boxed Double values; a non-Double argument fails with ClassCastException and a null
 * fails when it is unboxed.
 */
package app.notification;

import java.util.function.BiFunction;

public final class DoubleSumFunction implements BiFunction {
    @Override
    public final Object apply(Object a, Object b) {
        return Double.sum((Double) a, (Double) b);
    }
}
