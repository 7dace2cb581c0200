/*
 * Keeps discounts whose usage shares at least one bit with the mask and whose status is not
 * INVISIBLE; for example, mask 6 with usage 4 passes, and mask 0 passes nothing.
 */
package app.selection;

import app.async.ItemStatus;
import app.cashbox.data.Discount;

import java.util.function.Predicate;

public final class DiscountFilter implements Predicate {
    public final int mask;

    public DiscountFilter(int i) {
        this.mask = i;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Discount discount = (Discount) obj;
        return (discount.usage & this.mask) > 0 && discount.status != ItemStatus.INVISIBLE;
    }
}
