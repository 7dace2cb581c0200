/*
 * Lists the three state values, 1 to 3, whose count sizes StateMap's table.
 */
package ble.smartcard;

public abstract class StateValues {
    public static final int[] values = {1, 2, 3};

    protected StateValues() {
    }
}
