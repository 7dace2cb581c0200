package rights;

import app.group.User;
import core.shared.cashbox.model.AccessLevel;

/**
 * Answers whether the logged-in user has a right, by the permissions of the user's group.
 */
public final class RightsManager {
    private static final RightsManager INSTANCE = new RightsManager();

    public static RightsManager getInstance() {
        return INSTANCE;
    }

    public boolean hasAccess(Right right, AccessLevel level) {
        User user = User.currentUser();
        return user != null && user.hasPermission(right.permission, level.action);
    }
}
