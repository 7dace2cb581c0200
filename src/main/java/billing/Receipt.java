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
    public final String requestId;
    public final ChannelType entity;
    public final TypedName acquirer;
    public final Store store;
    public final CodeName scheme;
    public final ProviderKey receiptToken;
    public final FieldMap fields;
    public final LocaleKey localeKey;
    public final Template template;
    public final PersistableBundle posData;
    public final Locale locale;
    public final int minWidthInChars;
    public final int rows;
    public final Object templateId;
    public final Object defaultLabel;
    public final Object pdfLabel;

    public Receipt(String requestId, ChannelType entity, TypedName acquirer, Store store, CodeName scheme, ProviderKey receiptToken, FieldMap fields, LocaleKey localeKey, Template template, PersistableBundle posData) {
        this.requestId = requestId;
        this.entity = entity;
        this.acquirer = acquirer;
        this.store = store;
        this.scheme = scheme;
        this.receiptToken = receiptToken;
        this.fields = fields;
        this.localeKey = localeKey;
        this.template = template;
        this.posData = posData;
        // fields must be non-null, since the receipt locale always comes from it.
        this.locale = fields.locale;
        // The template's width is the receipt's minimum width in characters.
        this.minWidthInChars = template.width;
        // Reads the lazy entries map now, so creating a Receipt forces the template entries to be
        // computed; their number is the row count.
        this.rows = ((Map) ((LazyValue) template.lazyMap).getValue()).size();
        // Mode numbers must match ReceiptBuilder: 2 gives the name and locale label, 0 the
        // formatted template text, and 1 the JSON text.
        this.templateId = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new ReceiptBuilder(this, 2));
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
        // Ignores requestId, entity, receiptToken, localeKey and posData, so receipts with different ids can
        // be equal. hashCode uses the same six fields.
        return ObjectUtils.areEqual(this.acquirer, other.acquirer) && ObjectUtils.areEqual(this.store, other.store) && ObjectUtils.areEqual(this.scheme, other.scheme) && ObjectUtils.areEqual(this.locale, other.locale) && ObjectUtils.areEqual(this.fields, other.fields) && ObjectUtils.areEqual(this.template, other.template);
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{this.acquirer, this.store, this.locale, this.scheme, this.fields, this.template});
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
                // posData. Otherwise the request fields are written afresh.
                if (!force && this.posData == null) {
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
        // Lists request id, locale, store id and scheme. store must be non-null.
        Object[] objArr = new Object[4];
        objArr[0] = this.requestId;
        objArr[1] = locale;
        objArr[2] = this.store.id;
        objArr[3] = this.scheme;
        return AbstractConverter.describeObject(this, "Receipt", objArr, false);
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder builder, boolean force, Integer num) {
        DbUtility.writeReceiptRequest(builder, this, force);
        return builder;
    }

    public final String toString() {
        Object[] objArr = new Object[4];
        objArr[0] = this.requestId;
        objArr[1] = this.locale;
        objArr[2] = this.store.id;
        objArr[3] = this.scheme;
        // Built on every call. It gives the same text as the id-format branch of resolveInternal.
        return AbstractConverter.describeObject(this, "Receipt", objArr, false);
    }
}
