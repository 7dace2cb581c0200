package app.dispatch;

/**
 * Where the capabilities of the current client's session are looked up.
 */
public final class CapabilityStore {

    private CapabilityStore() {
    }

    /** The capabilities of the current client's session; null without one. */
    public static Capabilities current() {
        return ByteList.currentCapabilities();
    }
}
