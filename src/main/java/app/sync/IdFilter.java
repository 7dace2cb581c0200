/*
 * Predicate that selects entities by id: modes 0 and 1 cast the element to a receipt and match its
 * receiptId, and any other mode casts it to a product group and matches children of the given
 * parent id that are not deleted.
 */
package app.sync;

import java.util.function.Predicate;

import app.async.ItemStatus;
import app.product.ProductGroup;
import app.receipt.Receipt;

public final class IdFilter implements Predicate {
    public final int mode;
    public final long id;

    public IdFilter(final long id, final int mode) {
        this.mode = mode;
        this.id = id;
    }

    @Override
    public boolean test(Object o) {
        switch (this.mode) {
            case 0 -> {
                return ((Receipt) o).receiptId == this.id;
            }
            case 1 -> {
                return ((Receipt) o).receiptId == this.id;
            }
            default -> {
                return (((ProductGroup) o).status != ItemStatus.DELETED && ((ProductGroup) o).parentId == this.id);
            }
        }
    }
}
