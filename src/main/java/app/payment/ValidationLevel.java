/*
 * Strictness of validation; ClientOptions picks FULL by default.
 */
package app.payment;

public enum ValidationLevel {
    NONE,
    PARTIAL,
    FULL
}
