package app.receipt;

import time.DateTime;

/**
 * Plain holder for a label, a date and two amounts.
 */
public final class Tally 
{

	/**
	 * Nothing here keeps low at or below high.
	 */
	public double low;
	public double high;
    public DateTime date;
	public String label;

    // one booking of a balance position: the receipt and its quantity at the gross unit price
    public String receiptNumber = "";
    public DateTime receiptDateTime;
    public double quantity;
    public double grossPricePerUnit;
}
