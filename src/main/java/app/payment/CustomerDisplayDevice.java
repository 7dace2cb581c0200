/*
 * Every instance equals every other, hashes alike and prints as 4, as all three methods use only
 * the constant 4.
 */
package app.payment;

import java.util.Objects;

public final class CustomerDisplayDevice {
    public boolean equals(Object obj) {
        return (obj instanceof CustomerDisplayDevice) && (this == obj || Objects.equals(Integer.valueOf(4), Integer.valueOf(4)));
    }

    public int hashCode() {
        return Objects.hash(null, Integer.valueOf(4), null);
    }

    public String toString() {
        return String.valueOf(Integer.valueOf(4));
    }
}
