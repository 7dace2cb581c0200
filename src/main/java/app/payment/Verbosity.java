/*
 * Levels of detail from NONE to MAXIMUM; ClientOptions defaults to MEDIUM.
 */
package app.payment;

public enum Verbosity {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
    MAXIMUM
}
