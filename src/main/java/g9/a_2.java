package g9;

/**
 * A named task of a task queue.
 */
public abstract class a_2 {
    public final String a;

    public a_2(String name) {
        this.a = name;
    }
}
