package app.dispatch2;

/**
 * Thrown when the payment app a request is sent to is not installed: no activity takes its
 * intent.
 */
public final class AppNotInstalledException extends Exception {

    public AppNotInstalledException() {
        super("payment app not installed");
    }
}
