package z;

/** Maps a 1-based status code (as the lock manager gives it) to its 0-based position. */
public final class a_2 {

    private a_2() {
    }

    /** The position of status code i (1 to n): i - 1. A code of 0 stands for no status. */
    public static int c(int i) {
        if (i == 0) {
            throw new IllegalArgumentException("no status");
        }
        return i - 1;
    }
}
