/*
 * Callback for an action that needs an Android Context, as stored in Notification2.
 */
package app.log;

import android.content.Context;

public interface ContextAction {
    void apply(Context context);
}
