package pdf.security;

/** The security handler registered under the "Standard" filter name. */
public final class StandardSecurityHandler extends SecurityHandler {

    /** Not supported: always throws a {@link NullPointerException}. */
    public StandardSecurityHandler(final StandardSecurityParams params) {
        // Throwing null raises a NullPointerException. The wrapper uses the no-argument
        // constructor instead.
        throw null;
    }

    /** The security handler instance with the empty configuration. */
    public StandardSecurityHandler() {}
}
