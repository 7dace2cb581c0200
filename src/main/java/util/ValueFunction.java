package util;

import app.data.MutableTimedValue;
import jb.AgeFunction;
import jb.q_2;

/**
 * Adapts a three-argument function to an AgeFunction: it hands on the age, the held value and the
 * update count.
 */
public final class ValueFunction implements AgeFunction {
    public final int kind;
    public final q_2 function;

    public ValueFunction(int kind, q_2 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public Object apply(MutableTimedValue holder, long time, long age, Object value, int count) {
        return function.b(age, value, count);
    }
}
