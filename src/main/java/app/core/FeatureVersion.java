package app.core;

import java.util.List;

/**
 * One entry of a CFF DICT: the operands read before its operator, and the operator (null when it
 * is not a known one).
 */
public final class FeatureVersion {
    public List<Number> operands;
    public HexUtil operator;

    public boolean hasOperands() {
        return !operands.isEmpty();
    }

    public Number getNumber(int index) {
        return operands.get(index);
    }

    @Override
    public String toString() {
        return "[operands=" + operands + ", operator=" + operator + "]";
    }
}
