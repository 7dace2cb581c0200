package app.selection;

/**
 * Receives one value that a selection, scan or request hands back (a discount id, a number, a
 * serial number, a permission result ...). Whoever delivers it calls onResult; a listener that
 * implements one of the named forms gets the value there.
 */
public interface DiscountSelectionListener {

    default void onResult(Object value) {
        onDiscountIdSelected(value);
        onNumberAdded(value);
        addSerialNumber(value);
    }

    default void onDiscountIdSelected(Object discountId) {
    }

    default void onNumberAdded(Object number) {
    }

    default void addSerialNumber(Object serialNumber) {
    }
}
