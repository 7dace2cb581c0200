package policies;

import app.VersionNumber;
import app.helper.CashboxUtils;

/**
 * The lowest protocol versions that the configuration and the admin request definitions need for
 * their retry and logging options.
 */
public final class RetryPolicies {
    public static final VersionNumber CONFIG = CashboxUtils.level8;
    public static final VersionNumber ADMIN = CashboxUtils.level9;

    private RetryPolicies() {
    }
}
