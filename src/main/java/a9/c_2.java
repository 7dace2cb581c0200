package a9;

/** The ints from e to i in steps of r; s is the empty range. */
public final class c_2 extends a_2 {

    public static final c_2 s = new c_2(1, 0, 1);

    public c_2(int first, int last, int step) {
        super(first, last, step);
    }
}
