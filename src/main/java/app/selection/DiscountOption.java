/*
 * Wraps a fixed id and label as a DISCOUNT-kind selectable entry; the discount spinner uses it for
 * its placeholder rows with ids -1 and -2.
 */
package app.selection;

import app.settings3.EntityType;
import app.settings3.SelectableItem;

public final class DiscountOption extends SelectableItem {
    public final long id;
    public final String label;

    public DiscountOption(long j, String str) {
        this.id = j;
        this.label = str;
    }

    @Override // app.settings3.SelectableItem
    public final String getLabel() {
        return this.label;
    }

    @Override // app.settings3.SelectableItem
    public final EntityType getKind() {
        return EntityType.DISCOUNT;
    }

    @Override // app.settings3.SelectableItem
    public final long getId() {
        return this.id;
    }
}
