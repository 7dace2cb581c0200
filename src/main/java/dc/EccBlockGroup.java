package dc;

/**
 * How a value is padded, masked or split: the fill character (null for the template's own) and
 * the number of characters.
 */
public final class EccBlockGroup {

    public final Character fillChar;
    public final int count;

    public EccBlockGroup(Character fillChar, int count) {
        this.fillChar = fillChar;
        this.count = count;
    }

    @Override
    public String toString() {
        return (fillChar == null ? "" : String.valueOf(fillChar)) + count;
    }
}
