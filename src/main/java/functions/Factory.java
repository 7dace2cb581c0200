package functions;

/**
 * A function of one argument.
 */
public interface Factory {
    Object create(Object input);
}
