package lb;

/** Marks a collection type whose instances callers only read. */
public interface a_2 {
}
