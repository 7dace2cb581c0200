/*
 * Ways a command step can authenticate; PASSWORD is the only one.
 */
package app.payment;

public enum AuthMethod implements CommandStep {
    PASSWORD
}
