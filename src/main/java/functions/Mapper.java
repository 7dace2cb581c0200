package functions;

/**
 * A function of two arguments.
 */
public interface Mapper {
    Object apply(Object first, Object second);
}
