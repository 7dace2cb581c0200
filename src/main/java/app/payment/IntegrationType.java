/*
 * Kinds of integration that AppIdentifier reports through its lazily read type.
 */
package app.payment;

public enum IntegrationType {
    SOFTPAY_IO,
    WHITE_LABEL,
    THIRD_PARTY
}
