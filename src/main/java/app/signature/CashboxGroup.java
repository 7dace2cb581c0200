/*
 * Holds one cashbox's exported signatures for a date interval; groups maps each certificate id to
 * its signatures.
 */
package app.signature;

import app.async.DateIntervalEnum;

import java.util.HashMap;

public final class CashboxGroup {
    public final HashMap groups;
    public final long cashboxId;
    public final DateIntervalEnum scope;

    public CashboxGroup(long i, DateIntervalEnum ie){

        this.cashboxId = i;
        this.scope = ie;
        this.groups = new HashMap();

    }
}
