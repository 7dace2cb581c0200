package app.export.dsfinvk;

import time.DateTime;

/**
 * The summed net and tax amount of one business case (type and name) with one tax key in one
 * closing of one cashbox, as listed in the DSFinV-K business cases file.
 */
public final class BusinessCaseTotals {
    public long cashboxId;
    public long closingId;
    public DateTime created;
    public String number;
    public String groupType;
    public String groupName;
    public int taxKey;
    public double netAmount;
    public double taxAmount;
}
