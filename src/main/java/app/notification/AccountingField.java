package app.notification;

/**
 * One tab of a TabbedActivity: its id, the icon and label of its button, and the icon and title
 * shown above the tab's content (0 for none).
 */
public final class AccountingField {
    public final int id;
    public final int iconRes;
    public final int label;
    public final int titleIconRes;
    public final int titleRes;

    public AccountingField(int id, int iconRes, int label, int titleIconRes, int titleRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.label = label;
        this.titleIconRes = titleIconRes;
        this.titleRes = titleRes;
    }
}
