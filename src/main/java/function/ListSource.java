package function;

/**
 * Supplies a list.
 */
public interface ListSource {
    Object getList();
}
