/*
 * Mutable slot for one parsed byte and whether it was present.
 */
package app.reader;

public final class ParamCell {
    public byte value;
    public boolean enabled;
}
