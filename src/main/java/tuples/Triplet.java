/*
 * An unchanging holder of three values of any type, each possibly null; toString prints them as
 * (first, second, third).
 */
package tuples;

/** Three values held together. */
public final class Triplet {

    public final Object first;
    public final Object second;
    public final Object third;

    public Triplet(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ')';
    }
}
