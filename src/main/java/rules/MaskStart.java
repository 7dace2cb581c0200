/*
 * Parses a mask string into an EccBlockGroup through CashRegisterReportUtils.parseCharAndNumber.
 * It keeps the result under "maskstart" at priority 190, below the padding attributes' 191 to 201.
 */
package rules;

import app.report2.CashRegisterReportUtils;
import dc.EccBlockGroup;

/**
 * Mask the start of a piece of text.
 */
public final class MaskStart extends Attribute2 {

	public final EccBlockGroup padding;

	public MaskStart(String maskStart) {
		super("maskstart",190,0);
		this.padding = CashRegisterReportUtils.parseCharAndNumber(maskStart);
	}

	@Override
	public String toString() {
		return super.toString()+"="+padding;
	}
}
