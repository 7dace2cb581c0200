/*
 * Wraps a sort order and a label as a selectable item of kind BASICSETTING. The label is returned
 * as given, and the sort order also serves as the item's id, widened to long.
 */
package app.layout.settings;

import app.settings3.EntityType;
import app.settings3.SelectableItem;

public final class BasicSettingCommand extends SelectableItem {
    public final String label;
    public final int sortOrder;

    public BasicSettingCommand(int sortOrder2, String label2) {
        this.sortOrder = sortOrder2;
        this.label = label2;
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.BASICSETTING;
    }

    @Override
    public final long getId() {
        return (long) this.sortOrder;
    }
}
