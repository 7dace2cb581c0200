/*
 * An immutable triple with value equality: two triples are equal when their three fields are
 * equal, and nulls are allowed.
 */
package base;

import java.util.Objects;

/**
 * Three values kept together.
 */
public final class Result2<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Result2(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. Type arguments are not checked, only the field values.
        if (!(o instanceof Result2)) {
            return false;
        }
        Result2<?, ?, ?> other = (Result2<?, ?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        // For example, first 1, second "a" and third null give "(1, a, null)".
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
