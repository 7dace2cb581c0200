package core.shared.cashbox.model;

import app.group.PermissionAction;

/**
 * The level of a right that is asked for, with the permission step that grants it.
 */
public enum AccessLevel {
    ALLOWED(PermissionAction.ALLOWED);

    public final PermissionAction action;

    AccessLevel(PermissionAction action) {
        this.action = action;
    }
}
