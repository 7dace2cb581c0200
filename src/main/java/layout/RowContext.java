package layout;

/**
 * What a row layout is created for; the layout itself reads its state from the scope.
 */
public interface RowContext {
}
