/*
 * Mutable holder for two ints, with Object's identity-based equality.
 */
package app.settings3;

public final class IntPair {

    public int first;

    public int second;

}
