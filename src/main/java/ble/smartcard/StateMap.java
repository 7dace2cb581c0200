/*
 * Maps state values to switch cases for onFrameReceived: index state-1 gives case 1 for state 2,
 * case 2 for state 3, and 0 (default) for state 1.
 */
package ble.smartcard;

public abstract class StateMap {
    public static final int[] $SwitchMap$ble$smartcard$GattCardReader$State = new int[StateValues.values.clone().length];
    static {
        try {
            $SwitchMap$ble$smartcard$GattCardReader$State[1] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$ble$smartcard$GattCardReader$State[2] = 2;
        } catch (NoSuchFieldError unused2) {
        }
    }
}
