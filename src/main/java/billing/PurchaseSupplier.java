/*
 * Computes one of a purchase's lazily cached values, chosen by mode: 0 builds a Date from the
 * purchase time, 1 an unforced JSON string for DbUtility.pool2, and any other mode a "Batch"
 * description of id, time and currency.
 */
package billing;

import java.util.Date;

import app.tls.AbstractConverter;

import app.dispatch.ByteList;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;

import functions.Callable;

import app.helper.DbUtility;

import support.types.BaseTask;

public final class PurchaseSupplier extends BaseTask implements Callable {

    public final int mode;
    public final Purchase purchase;

    public PurchaseSupplier(Purchase purchase, int mode) {
        this.mode = mode;
        this.purchase = purchase;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                return new Date(this.purchase.time);
            case 1: {
                FormatBuilder builder = new JsonWriter(DbUtility.pool2, 2, 1);
                ByteList.writePurchase(builder, this.purchase, false);
                return (String) builder.build();
            }
            default: {
                Object[] objArr = new Object[3];
                objArr[0] = this.purchase.id;
                // The time is boxed into a Long here, so the description gets the raw
                // milliseconds, not a Date.
                objArr[1] = this.purchase.time;
                objArr[2] = this.purchase.currency;
                return AbstractConverter.describeObject(this.purchase, "Batch", objArr, false);
            }
        }
    }
}
