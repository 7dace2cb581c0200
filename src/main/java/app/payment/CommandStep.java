package app.payment;

/**
 * A transport/authentication method of a payment client, known by name (see AuthMethod and, for
 * names without a constant, TransportCache).
 */
public interface CommandStep extends Endpoint {
}
