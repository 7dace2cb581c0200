package g9;

/**
 * A named queue of tasks.
 */
public final class c_2 {
    public final String b;

    public c_2(String name) {
        this.b = name;
    }
}
