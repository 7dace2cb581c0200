package billing;

import android.os.PersistableBundle;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.barcode.FieldMap;
import app.barcode.LocaleKey;

import app.ui.helpers.AppUtils;

import app.tls.AbstractConverter;

import app.dispatch.CsvWriter;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;
import app.dispatch.Writer2;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import app.receipt.layout.CodeName;

import base.LazyMode;
import base.LazyValue;

import app.payment.ChannelType;
import app.payment.OutcomeSink;
import app.payment.OutputFormat;
import payment.PrinterConfiguration;

import rules.Template;

import support.types.ObjectUtils;

public final class Receipt implements PrinterConfiguration, Writer2 {
    public final String id;
    public final ChannelType store;
    public final TypedName key;
    public final Store details;
    public final CodeName amount;
    public final ProviderKey storeKey;
    public final FieldMap settings;
    public final LocaleKey summary;
    public final Template priceSummary;
    public final PersistableBundle timeZoneId;
    public final Locale locale;
    public final int itemCount;
    public final int count;
    public final Object storeLabel;
    public final Object defaultLabel;
    public final Object pdfLabel;

    public Receipt(String id, ChannelType store, TypedName key, Store details, CodeName amount, ProviderKey storeKey, FieldMap settings, LocaleKey summary, Template priceSummary, PersistableBundle timeZoneId) {
        this.id = id;
        this.store = store;
        this.key = key;
        this.details = details;
        this.amount = amount;
        this.storeKey = storeKey;
        this.settings = settings;
        this.summary = summary;
        this.priceSummary = priceSummary;
        this.timeZoneId = timeZoneId;
        // settings must be non-null, since the receipt locale always comes from it.
        this.locale = settings.locale;
        // The price summary template's width is the item count.
        this.itemCount = priceSummary.width;
        // Reads the lazy entries map now, so creating a Receipt forces the price summary entries
        // to be computed.
        this.count = ((Map) ((LazyValue) priceSummary.lazyMap).getValue()).size();
        // Mode numbers must match ReceiptBuilder: 2 gives the name and locale label, 0 the
        // formatted price summary, and 1 the JSON text.
        this.storeLabel = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new ReceiptBuilder(this, 2));
        this.defaultLabel = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new ReceiptBuilder(this, 0));
        this.pdfLabel = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new ReceiptBuilder(this, 1));
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Receipt)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        Receipt other = (Receipt) obj;
        // Ignores id, store, storeKey, summary and timeZoneId, so receipts with different ids can
        // be equal. hashCode uses the same six fields.
        return ObjectUtils.areEqual(this.key, other.key) && ObjectUtils.areEqual(this.details, other.details) && ObjectUtils.areEqual(this.amount, other.amount) && ObjectUtils.areEqual(this.locale, other.locale) && ObjectUtils.areEqual(this.settings, other.settings) && ObjectUtils.areEqual(this.priceSummary, other.priceSummary);
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{this.key, this.details, this.locale, this.amount, this.settings, this.priceSummary});
    }

    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean force, Integer num, Integer num2, String str) {
        OutcomeSink type = CashboxUtils.unwrapType(sink);
        boolean isDisplay = ObjectUtils.areEqual(type, DbUtility.displayFormat);
        Locale locale = this.locale;
        // Forced display output skips the cached text and falls to the description at the end, as
        // the id format does.
        if (isDisplay) {
            if (!force) {
                return (String) ((LazyValue) this.defaultLabel).getValue();
            }
        } else if (!ObjectUtils.areEqual(type, DbUtility.idFormat)) {
            OutputFormat jsonFormat = DbUtility.pool2;
            if (ObjectUtils.areEqual(type, jsonFormat)) {
                // The cached JSON is reused only when the call is unforced and there is no
                // timeZoneId. Otherwise the request fields are written afresh.
                if (!force && this.timeZoneId == null) {
                    return (String) ((LazyValue) this.pdfLabel).getValue();
                }
                // Unlike Purchase and Store, the writer here gets the language name for the
                // receipt locale rather than the sink.
                FormatBuilder builder = new JsonWriter(CashboxUtils.getLanguageName(jsonFormat, locale), 2, 1);
                DbUtility.writeReceiptRequest(builder, this, force);
                return (String) builder.build();
            }
            OutputFormat csvFormat = DbUtility.csvFormat;
            if (ObjectUtils.areEqual(type, csvFormat)) {
                FormatBuilder builder = new CsvWriter(CashboxUtils.getLanguageName(csvFormat, locale), num, 12);
                DbUtility.writeReceiptRequest(builder, this, force);
                return (String) builder.build();
            }
            OutputFormat bundleFormat = DbUtility.bundleFormat;
            if (ObjectUtils.areEqual(type, bundleFormat)) {
                FormatBuilder builder = new JsonWriter(CashboxUtils.getLanguageName(bundleFormat, locale), 2, 0);
                DbUtility.writeReceiptRequest(builder, this, force);
                return (PersistableBundle) builder.build();
            }
            // Formats not matched above go to the generic handler.
            return CashboxUtils.invokeWithErrorCapture(sink, this, force, num, num2, str);
        }
        // Lists id, locale, store id and amount. details must be non-null.
        Object[] objArr = new Object[4];
        objArr[0] = this.id;
        objArr[1] = locale;
        objArr[2] = this.details.id;
        objArr[3] = this.amount;
        return AbstractConverter.describeObject(this, "Receipt", objArr, false);
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder builder, boolean force, Integer num) {
        DbUtility.writeReceiptRequest(builder, this, force);
        return builder;
    }

    public final String toString() {
        Object[] objArr = new Object[4];
        objArr[0] = this.id;
        objArr[1] = this.locale;
        objArr[2] = this.details.id;
        objArr[3] = this.amount;
        // Built on every call. It gives the same text as the id-format branch of resolveInternal.
        return AbstractConverter.describeObject(this, "Receipt", objArr, false);
    }
}
