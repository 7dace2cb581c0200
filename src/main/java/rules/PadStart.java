package rules;

import dc.EccBlockGroup;

/**
 * Pad the start of a piece of text with a certain character.
 */
public final class PadStart extends Attribute2 {

    public final EccBlockGroup padding;

    /**
     * The padding is stored as given and is not checked for null.
     */
    public PadStart(EccBlockGroup padding) {
        // Priority 200, one below padend's 201.
        super("padstart",200,0);
        this.padding = padding;
    }

    @Override
    public String toString() {
        return super.toString()+"="+padding;
    }

    // defaults to '0' then
    public PadStart(int number) {
        this(new EccBlockGroup('0', number));
    }
}
