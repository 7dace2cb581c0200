/*
 * Holds end padding as an EccBlockGroup under the name "padend" at priority 191, below PadEnd's
 * 201.
 */
package rules;

import dc.EccBlockGroup;

public final class DefaultPadEnd extends Attribute2 {

    public final EccBlockGroup padding;

    public DefaultPadEnd(EccBlockGroup padding) {
        super("padend",191,0);
        this.padding = padding;
    }

    public DefaultPadEnd() {
        // no padding character, width 4
        this(new EccBlockGroup(null,4));
    }

    @Override
    public String toString() {
        return super.toString()+"="+padding;
    }
}
