/*
 * Mutable serializable int box whose toString prints the decimal value.
 */
package support.types;

import java.io.Serializable;

public final class IntHolder implements Serializable {

    public int value;

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
