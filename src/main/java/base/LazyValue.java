package base;

/**
 * A value that is computed on first use and then kept.
 */
public interface LazyValue {
    Object getValue();
}
