package app.session;

/**
 * Reads the payload of message bundles (SwitchTask kind 8); read failures are reported to its
 * logger when it has one.
 */
public final class BundleDecoder {
    public final Object logger;

    public BundleDecoder(Object logger) {
        this.logger = logger;
    }
}
