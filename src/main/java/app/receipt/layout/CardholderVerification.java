/*
 * Enumerates four cardholder verification methods as plain constants.
 */
package app.receipt.layout;

public enum CardholderVerification implements CardholderVerificationHolder {
    NONE, SIGNATURE_NOT_CAPTURED, PIN, CONSUMER_DEVICE;
}
