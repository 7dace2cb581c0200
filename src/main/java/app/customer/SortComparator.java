package app.customer;

import java.util.Comparator;

import app.receipt.Balance;

/**
 * Comparator selected by kind. Kind 6 orders warehouses (balances) by name, ignoring case, and then by id,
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
                final Balance a1 = (Balance) a;
                final Balance b1 = (Balance) b;
                final String name1 = a1.text == null ? "" : a1.text;
                final String name2 = b1.text == null ? "" : b1.text;
                final int byName = name1.compareToIgnoreCase(name2);
                return byName != 0 ? byName : Long.compare(a1.id, b1.id);
            }
            default:
                throw new IllegalArgumentException("unknown comparator kind " + kind);
        }
    }
}
