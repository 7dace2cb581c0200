package a9;

/** The ints from e to i (both included) in steps of r; r is never 0. */
public class a_2 {

    public final int e;
    public final int i;
    public final int r;

    public a_2(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.e = first;
        this.i = last;
        this.r = step;
    }
}
