/*
 * Holds a split setting as an EccBlockGroup under the name "split" at priority 300.
 */
package rules;

import dc.EccBlockGroup;

public final class SplitAttribute extends Attribute2 {

    public final EccBlockGroup group;

    public SplitAttribute(EccBlockGroup number) {
        super("split",300,0);
        this.group = number;
    }

    @Override
    public String toString() {
        return super.toString()+"="+group;
    }
}
