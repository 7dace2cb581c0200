package app.torratec;

import app.group.User;

/**
 * Receives the matched user and the hex key id.
 */
public interface TorratecScanCallback {
    public void onScanned(User user, String torratecId);

    public void onCancel2();

    /** The logoff key was read; the implementations handle it in onCancel2. */
    default void onLogoff() {
        onCancel2();
    }
}
