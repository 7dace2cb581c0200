/*
 * Adapts a supplier object to CurrencyStyle. style() reads the supplier's result on every call and
 * returns it as an int, and two wrappers are equal when their suppliers are equal.
 */
package app.barcode;

import androidx.lifecycle.k0_2;

public final class LazyIntWrapper implements CurrencyStyle {
    public final k0_2 supplier;

    public LazyIntWrapper(final k0_2 supplier) {
        this.supplier = supplier;
    }

    @Override
    public final int style() {
        // The supplier's result must be a Number, or the cast throws ClassCastException.
        return ((Number) this.supplier.c()).intValue();
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof CurrencyStyle && other instanceof LazyIntWrapper) {
            k0_2 otherSupplier = (((LazyIntWrapper) other).supplier);
            return this.supplier.equals(otherSupplier);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.supplier.hashCode();
    }
}
