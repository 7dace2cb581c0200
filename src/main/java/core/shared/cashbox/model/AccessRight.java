package core.shared.cashbox.model;

import app.group.PermissionKey;

/**
 * A right that the closing screens check, with the user permission that grants it: the closing
 * run simulation (the preview of the closing and the calculated balance) needs the right to view
 * closing runs.
 */
public enum AccessRight {
    CLOSING_RUN_SIM(PermissionKey.VIEW_CLOSING_RUNS);

    public final PermissionKey permission;

    AccessRight(PermissionKey permission) {
        this.permission = permission;
    }
}
