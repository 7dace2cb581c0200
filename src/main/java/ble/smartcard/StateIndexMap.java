package ble.smartcard;

// Maps an authentication state index to its handshake step.
public abstract class StateIndexMap {
    public static final int[] indexMap = new int[ModeValues.modeCodes.clone().length];

    static {
        try {
            indexMap[1] = 1;
        } catch (NoSuchFieldError ignored) {

        }
        try {
            indexMap[2] = 2;
        } catch (NoSuchFieldError ignored) {

        }
    }
}
