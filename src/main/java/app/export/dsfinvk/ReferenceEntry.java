/*
 * Plain data holder for one reference record, keyed by cashbox and closing.
 */
package app.export.dsfinvk;

import time.DateTime;

public final class ReferenceEntry {
    public long cashboxId;
    public long closingId;
    public DateTime created;
    public String number;
    public String refType;
    public String refName;
    public double refAmount;
}
