package d9;

/**
 * HTTP headers: the names and values alternate in one array.
 */
public final class n_2 {
    public final String[] a;

    public n_2(String[] namesAndValues) {
        this.a = namesAndValues;
    }

    /** The number of headers. */
    public int size() {
        return a.length / 2;
    }

    /** The name of the header at index. */
    public String b(int index) {
        return a[index * 2];
    }

    /** The value of the header at index. */
    public String d(int index) {
        return a[index * 2 + 1];
    }
}
