package collect;

import java.util.StringJoiner;
import java.util.function.BinaryOperator;

/**
 * Combines two partial joinings: the second one's text is appended to the first.
 */
public final class JoinSupplier implements BinaryOperator {
    @Override
    public Object apply(Object first, Object second) {
        return ((StringJoiner) first).merge((StringJoiner) second);
    }
}
