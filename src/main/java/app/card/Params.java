/*
 * Holds the single mode value that parseHeader copies from levels[1].
 */
package app.card;

public final class Params {
    public int mode;
}
