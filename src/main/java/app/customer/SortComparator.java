package app.customer;

import java.util.Comparator;

import app.receipt.Warehouse;

/**
 * Comparator selected by kind. Kind 6 orders warehouses by name, ignoring case, and then by id,
 * so warehouses with equal names still get a fixed order.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 6: {
                final Warehouse a1 = (Warehouse) a;
                final Warehouse b1 = (Warehouse) b;
                final String name1 = a1.name == null ? "" : a1.name;
                final String name2 = b1.name == null ? "" : b1.name;
                final int byName = name1.compareToIgnoreCase(name2);
                return byName != 0 ? byName : Long.compare(a1.id, b1.id);
            }
            default:
                throw new IllegalArgumentException("unknown comparator kind " + kind);
        }
    }
}
