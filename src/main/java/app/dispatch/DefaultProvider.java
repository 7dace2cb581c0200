package app.dispatch;

/**
 * Supplies the value that stands for a missing result of a given type.
 */
public interface DefaultProvider {
    Object defaultFor(Class type);
}
