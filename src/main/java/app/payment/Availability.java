package app.payment;

/**
 * How the payment app offers a request type, as it reports it by name (case-insensitive).
 */
public enum Availability {
    SUPPORTED,
    DEPRECATED,
    UNSUPPORTED
}
