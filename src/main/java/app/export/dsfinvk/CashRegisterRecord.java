package app.export.dsfinvk;

import time.DateTime;

/**
 * One row of cashregister.csv: the cash register of a closing run (Z-ID).
 */
public final class CashRegisterRecord {
    /** The closing run's id (Z-ID). */
    public long id;
    /** The cashbox id: the run's, or the configured CASHBOX_ID setting. */
    public Object cashboxId;
    public DateTime created;
    public String number;
    public String brand;
    public String model;
    public Object serialNumber;
    public String softwareBrand;
    public String softwareVersion;
    public String currencyCode;
    public boolean noVatAssignment;
}
