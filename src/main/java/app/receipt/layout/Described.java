/*
 * Contract for types that expose a name through getName.
 */
package app.receipt.layout;

public interface Described {
    String getName();
}
