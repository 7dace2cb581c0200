/*
 * Holds three codes; only their count is used, to size StateIndexMap.indexMap.
 */
package ble.smartcard;

public abstract class ModeValues {
    public static final int[] modeCodes = { 1, 2, 3 };

    protected ModeValues() {}
}
