package e0;

/**
 * An entry ordered by its int key i (SortComparator kind 10).
 */
public class e_2 {
    public int i;
}
