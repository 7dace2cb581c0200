/*
 * Mutable record of one summed amount per cashbox, closing and currency, filled by
 * CashPerCurrencyWriter.
 */
package app.export.dsfinvk;

import time.DateTime;

public final class BusinessCaseEntry {
    public long cashboxId;
    public long closingId;
    public DateTime created;
    public String number;
    public String currency;
    public double amount;
}
