package core.shared.cashbox.model;

import app.group.User;

/**
 * Checks rights for the user logged in now (User.currentUser()).
 */
public final class AccessControl {

    private static final AccessControl INSTANCE = new AccessControl();

    private AccessControl() {
    }

    public static AccessControl getInstance() {
        return INSTANCE;
    }

    /** The checks for the user logged in now. */
    public static AccessControl getCurrentUser() {
        return INSTANCE;
    }

    public boolean hasAccess(AccessRight right, AccessLevel level) {
        return User.currentUser().hasPermission(right.permission, level.action);
    }

    public boolean checkAccess(AccessRight right, AccessLevel level) {
        return hasAccess(right, level);
    }

    public long getId() {
        return User.currentUser().userId;
    }

    public String getName() {
        return User.currentUser().getName();
    }
}
