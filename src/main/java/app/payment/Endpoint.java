package app.payment;

/**
 * What an encrypted payload is addressed to: the command step (transport method) it was sent
 * under.
 */
public interface Endpoint {
}
