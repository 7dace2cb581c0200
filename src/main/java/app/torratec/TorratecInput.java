/*
 * Start and stop listening with a scan callback, plus a keyboard-input hook.
 */
package app.torratec;

import android.app.Activity;

public interface TorratecInput {
    boolean handleKeyboardInput(final String identifier);
    void startListening(Activity activity, TorratecScanCallback callback);
    void stopListening();
}
