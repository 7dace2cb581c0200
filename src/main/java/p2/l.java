package p2;

/**
 * Controls a window's system bars: the look of their icons (j0, k0), how hidden bars come back
 * (l0) and hiding them (K). The subclasses in v0 do it for the API levels.
 */
public abstract class l {

    /** Dark status bar icons for a light theme (true) or light icons (false). */
    public abstract void j0(boolean light);

    /** Dark navigation bar icons for a light theme (true) or light icons (false). */
    public abstract void k0(boolean light);

    /** Hidden system bars show again for a while on a swipe from the edge. */
    public abstract void l0();

    /** Hides the status and navigation bars. */
    public abstract void K();

    /** a - b; throws ArithmeticException when the result overflows. */
    public static long d0(long a, long b) {
        return Math.subtractExact(a, b);
    }
}
