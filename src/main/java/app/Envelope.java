package app;

import app.dispatch.RequestDefinition;

/**
 * A request message together with the definition (its header) that says how it is handled and
 * whether it is enabled.
 */
public final class Envelope {
    public final RequestDefinition header;

    public Envelope(RequestDefinition header) {
        this.header = header;
    }
}
