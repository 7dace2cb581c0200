/*
 * Item carrying only free-text title, subtitle and note, reporting a null label, null kind and id
 * 0.
 */
package app.settings3;

public final class PlaceholderItem extends SelectableItem {

    public String title;
    public String subtitle;
    public String note;

    public PlaceholderItem() {
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public EntityType getKind() {
        return null;
    }
}
