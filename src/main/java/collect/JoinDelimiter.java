package collect;

import java.util.StringJoiner;
import java.util.function.Supplier;

/**
 * Supplies a new StringJoiner with the delimiter for each joining.
 */
public final class JoinDelimiter implements Supplier {
    public final CharSequence delimiter;

    public JoinDelimiter(CharSequence delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public Object get() {
        return new StringJoiner(delimiter);
    }
}
