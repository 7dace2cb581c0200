package app.export.dsfinvk;

import time.DateTime;

/**
 * One row of cashpointclosing.csv: a closing run of a cashbox with the company data and the
 * totals of its receipts.
 */
public final class ClosingSummary {
    public long cashboxId;
    public long closingId;
    public String closingNumber;
    public DateTime createdDate;
    public DateTime bookingDate;
    public long startId;
    public long endId;
    public String companyName;
    public String companyStreet;
    public String companyPostalCode;
    public String companyCity;
    public String countryIso3;
    public String taxNumber;
    public String vatNumber;
    public double salesTotal;
    public double cashTotal;
}
