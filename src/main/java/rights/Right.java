package rights;

import app.group.PermissionKey;

/**
 * The rights a screen asks for, each with the permission of the user groups that grants it.
 */
public enum Right {
    EXPORT(PermissionKey.EXPORT),
    // changing stock is what an inventory does
    WAREHOUSE_CHANGE(PermissionKey.WAREHOUSE_INVENTORY);

    public final PermissionKey permission;

    Right(PermissionKey permission) {
        this.permission = permission;
    }
}
