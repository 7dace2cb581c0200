/*
 * A timestamped purchase that renders itself in several output formats. Three lazily built values,
 * each computed once by a PurchaseSupplier in a mode that yields a date, a JSON string or a
 * descriptive text, serve the cheap unforced requests. Forced or other requests rebuild output
 * through ByteList.writePurchase on a fresh writer. Equality and hashing use only the id, while
 * ordering uses the time, so two purchases at the same time with different ids compare as 0 yet
 * are unequal.
 */
package billing;

import android.os.PersistableBundle;

import java.util.Currency;

import app.ui.helpers.AppUtils;

import app.dispatch.ByteList;
import app.dispatch.CsvWriter;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;
import app.dispatch.Writer2;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import app.receipt.layout.CharSymbol;
import app.receipt.layout.Money2;

import base.LazyMode;
import base.LazyValue;

import app.payment.LocalizedKey;
import app.payment.OutcomeSink;
import payment.PrinterConfiguration;

import support.types.ObjectUtils;

public final class Purchase implements Writer2, PrinterConfiguration, Comparable {

    public final String id;
    public final CharSymbol product;
    public final long time;
    public final Currency currency;
    public final Money2 price;
    public final Money2 tax;
    public final Object dateValue;
    public final Object displayValue;
    public final Object localizedValue;

    public Purchase(String id, CharSymbol product, long time, Currency currency, Money2 price, Money2 tax) {
        this.id = id;
        this.product = product;
        this.time = time;
        this.currency = currency;
        this.price = price;
        this.tax = tax;
        // Mode numbers must match PurchaseSupplier: 0 gives the date, 2 the "Batch" description
        // that toString returns, and 1 the JSON text.
        this.dateValue = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new PurchaseSupplier(this, 0));
        this.displayValue = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new PurchaseSupplier(this, 2));
        this.localizedValue = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new PurchaseSupplier(this, 1));
    }

    public final int compareTo(Object obj) {
        // Sorts by time ascending: an earlier purchase gives -1, a later one 1, the same time 0.
        return Long.signum(this.time - ((Purchase) obj).time);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Purchase)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return ObjectUtils.areEqual(this.id, ((Purchase) obj).id);
    }

    public final int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean force, Integer num, Integer num2, String str) {
        // Dispatches on the unwrapped format; display and id requests fall through to returning
        // the id, except that an unforced display request returns the cached description.
        OutcomeSink type = CashboxUtils.unwrapType(sink);
        if (ObjectUtils.areEqual(type, DbUtility.displayFormat)) {
            if (!force) {
                return (String) ((LazyValue) this.displayValue).getValue();
            }
        } else if (!ObjectUtils.areEqual(type, DbUtility.idFormat)) {
            if (ObjectUtils.areEqual(type, DbUtility.pool2)) {
                // The cached JSON is reused only when unforced and the sink is not a LocalizedKey,
                // since it was built for DbUtility.pool2 rather than for this sink.
                if (!force && !(sink instanceof LocalizedKey)) {
                    return (String) ((LazyValue) this.localizedValue).getValue();
                }
                FormatBuilder builder = new JsonWriter(sink, 2, 1);
                ByteList.writePurchase(builder, this, force);
                return (String) builder.build();
            }
            if (ObjectUtils.areEqual(type, DbUtility.csvFormat)) {
                FormatBuilder builder = new CsvWriter(sink, num, 12);
                ByteList.writePurchase(builder, this, force);
                return (String) builder.build();
            }
            if (ObjectUtils.areEqual(type, DbUtility.bundleFormat)) {
                FormatBuilder builder = new JsonWriter(sink, 2, 0);
                ByteList.writePurchase(builder, this, force);
                return (PersistableBundle) builder.build();
            }
            // Any other format is handed to CashboxUtils.invokeWithErrorCapture with all the
            // arguments unchanged.
            return CashboxUtils.invokeWithErrorCapture(sink, this, force, num, num2, str);
        }
        return this.id;
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder builder, boolean force, Integer num) {
        ByteList.writePurchase(builder, this, force);
        return builder;
    }

    public final String toString() {
        return (String) ((LazyValue) this.displayValue).getValue();
    }
}
