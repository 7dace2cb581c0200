package c2;

/**
 * An entry ordered by its int key d (SortComparator kind 4).
 */
public class e_2 {
    public int d;
}
