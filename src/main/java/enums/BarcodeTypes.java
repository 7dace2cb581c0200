package enums;

/**
 * Helpers for enums that are kept as plain ints. A value is its ordinal plus one, so 0 stands for
 * "no value" and an enum with n constants has the values 1..n. The ordinal-style methods give the
 * zero-based position (value - 1) that callers switch on or store; the values-style methods list
 * all values of an enum with the given count, in declaration order.
 */
public final class BarcodeTypes {

    private BarcodeTypes() {
    }

    /** Zero-based position of value: value - 1. */
    public static int ordinal(int value) {
        return value - 1;
    }

    public static int ordinalOf(int value) {
        return ordinal(value);
    }

    public static int stepOrdinal(int value) {
        return ordinal(value);
    }

    public static int getTypeIndex(int value) {
        return ordinal(value);
    }

    public static int indexOf(int value) {
        return ordinal(value);
    }

    public static int toIndex(int value) {
        return ordinal(value);
    }

    public static int typeOf(int value) {
        return ordinal(value);
    }

    public static int stateCode(int value) {
        return ordinal(value);
    }

    public static int getKind(int value) {
        return ordinal(value);
    }

    public static int classify(int value) {
        return ordinal(value);
    }

    public static int category(int value) {
        return ordinal(value);
    }

    public static int fileTypeIndex(int value) {
        return ordinal(value);
    }

    public static int ofCode(int value) {
        return ordinal(value);
    }

    public static int getSortKey(int value) {
        return ordinal(value);
    }

    /** The code a value is stored under (database column, setting, server field): its ordinal. */
    public static int toCode(int value) {
        return ordinal(value);
    }

    public static int toStoredValue(int value) {
        return ordinal(value);
    }

    public static int toBalanceType(int value) {
        return ordinal(value);
    }

    public static int toKey(int value) {
        return ordinal(value);
    }

    public static int hashValueOf(int value) {
        return ordinal(value);
    }

    /** The layout type of a layout dialog mode: mode 2 (receipt) is type 1, as for ordinal. */
    public static int toLayoutType(int value) {
        return ordinal(value);
    }

    /** All values 1..count of an enum with count constants. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int[] getOptions(int count) {
        return values(count);
    }

    public static int[] ordinals(int count) {
        return values(count);
    }

    public static int[] valuesFor(int count) {
        return values(count);
    }

    public static int[] typesFor(int count) {
        return values(count);
    }

    public static int[] codesFor(int count) {
        return values(count);
    }

    public static int[] getAccountingSystemCodes(int count) {
        return values(count);
    }

    public static boolean isType(int value, int expected) {
        return value == expected;
    }

    public static boolean isSame(int first, int second) {
        return first == second;
    }
}
