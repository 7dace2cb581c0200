/*
 * Environments an app can belong to; AppIdentifier.ANY uses ANY.
 */
package app.payment;

public enum Environment2 {
    ANY,
    SANDBOX,
    PRODUCTION;
}
