package pdf.security;

/** The security handler registered under the "Adobe.PubSec" filter name. */
public final class PublicKeySecurityHandler extends SecurityHandler {

    /** Not supported: always throws a {@link NullPointerException}. */
    public PublicKeySecurityHandler(final SecurityHandlerBase params) {
        // Throwing null raises a NullPointerException. The wrapper uses the no-argument
        // constructor instead.
        throw null;
    }

    /** The security handler instance with the empty configuration. */
    public PublicKeySecurityHandler() {}
}
