/*
 * Extends ErrorHandler without adding members, serving only as a type.
 */
package app.payment;

public interface ErrorResponder extends ErrorHandler {
}
