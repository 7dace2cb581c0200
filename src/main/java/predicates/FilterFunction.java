package predicates;

/**
 * Decides whether an element is taken.
 */
public interface FilterFunction {
    boolean test(Object element);
}
