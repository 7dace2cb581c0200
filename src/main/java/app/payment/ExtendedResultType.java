/*
 * Extends ErrorResponder without adding members, serving only as a further type.
 */
package app.payment;

public interface ExtendedResultType extends ErrorResponder {
}
