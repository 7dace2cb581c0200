/*
 * Supplies an Android Handler; implementers count as enabled unless they override isEnabled.
 */
package app.payment;

import android.os.Handler;

public interface HandlerProvider {
    Handler getHandler();

    default boolean isEnabled() {
        return true;
    }
}
