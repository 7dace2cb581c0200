/*
 * Tells local from remote; isEnabled holds only for LOCAL, and toString gives lower-case names
 * such as remote.
 */
package app.payment;

import java.util.Locale;

public enum Location {
    LOCAL,
    REMOTE;

    public final boolean isLocal() {
        return this == LOCAL;
    }

    public final boolean isEnabled() {
        return isLocal();
    }

    public final boolean isRemote() {
        return this == REMOTE;
    }

    public String toString() {
        String lowerCase = name().toLowerCase(Locale.US);
        return lowerCase;
    }
}
