/*
 * A Named whose name is fixed at construction and also serves as its toString.
 */
package app.data;

public final class SimpleName implements Named {
    public final String name;

    public final String getName() {
        return name;
    }

    public final String toString() {
        return name;
    }

    public SimpleName(String str) {
        this.name = str;
    }
}
