package rules;

import app.report2.CashRegisterReportUtils;
import dc.EccBlockGroup;

/**
 * Pad the end of a piece of text with a certain character.
 */
public final class PadEnd extends Attribute2 {

    public final EccBlockGroup padding;

    public PadEnd(String padding) {
        // Priority 201, one above padstart's 200.
        super("padend",201,0);
        // Parsed from the string form, unlike PadStart, which takes a group.
        this.padding = CashRegisterReportUtils.parseCharAndNumber(padding);
    }

    @Override
    public String toString() {
        return super.toString()+"="+padding;
    }
}
