/*
 * Describes one request by its service descriptor, key, serial, status, result record and Java
 * type, and renders that description as an Outcome or as log attributes. The constructor marks all
 * three CallbackStatistics active, wraps the optional factory as valueSource, and sets up two lazy
 * values from RequestAttributesSupplier, details with index 0 and attributes with index 1.
 * describe hands the attributes map to logging code, while resolveInternal and writeTo produce
 * text, JSON, CSV or bundle forms through CommonHelper. Equality rests on name, status, serial and
 * type.
 */
package app.dispatch;

import android.os.PersistableBundle;

import app.ServiceDescriptor;
import app.data.Named;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log2.LogContext;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.payment.ProcessingStatus;
import app.report.CommonHelper;
import logging.AttributeProvider;
import app.log3.LogRecord2;

import java.util.Map;
import java.util.Objects;

public final class TypeDescriptor implements Outcome, Writer2, Named, AttributeProvider {
    public final ServiceDescriptor descriptor;
    public final String key;
    public final long serial;
    public final Long createdAt;
    public final ProcessingStatus status;
    public final ActionResult record;
    public final Class<?> type;
    /**
     * Not final; null when no factory was given, otherwise a method reference to the factory's e.
     */
    public functions.Factory valueSource;
    public final CallbackStatistics primaryStats;
    public final CallbackStatistics secondaryStats;
    public final CallbackStatistics tertiaryStats;
    public final String name;
    public final String description;
    public final Object details;
    public final Integer position;
    public final Object attributes;

    /**
     * All three CallbackStatistics must be non-null, because each is flagged active before it is
     * stored; num becomes position.
     */
    public TypeDescriptor(ServiceDescriptor serviceDescriptor, String str, Integer num, long serial, Long createdAt, ProcessingStatus processingStatus, ActionResult requestRecord, Class<?> cls, CallbackStatistics callbackStats, CallbackStatistics callbackStats2, CallbackStatistics callbackStats3, jb.l factory) {
        this.descriptor = serviceDescriptor;
        this.key = str;
        this.serial = serial;
        this.createdAt = createdAt;
        this.status = processingStatus;
        this.record = requestRecord;
        this.type = cls;
        this.valueSource = factory != null ? factory::e : null;
        callbackStats.active = true;
        this.primaryStats = callbackStats;
        callbackStats2.active = true;
        this.secondaryStats = callbackStats2;
        callbackStats3.active = true;
        this.tertiaryStats = callbackStats3;
        this.name = serviceDescriptor.getName();
        this.description = serviceDescriptor.getDescription();
        this.details = t.a_2.J(base.LazyMode.NONE, new RequestAttributesSupplier(this, 0));
        this.position = num;
        this.attributes = t.a_2.J(base.LazyMode.NONE, new RequestAttributesSupplier(this, 1));
    }

    /**
     * Ignores both arguments and returns the lazily built attributes map.
     */
    @Override
    public final Map describe(LogContext logContext, LogRecord2 logTarget) {
        return (Map) ((base.LazyValue) this.attributes).getValue();
    }

    /**
     * Returns the descriptor's description rather than the name field, although both are read from
     * serviceDescriptor at construction.
     */
    @Override
    public final String getName() {
        return this.description;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TypeDescriptor) {
            if (obj != this) {
                TypeDescriptor typeDescriptor = (TypeDescriptor) obj;
                String str = this.name;
                String str2 = typeDescriptor.name;
                // name and type are compared with kb.c_2.a, status by reference and serial by
                // value; key, position, createdAt and the statistics play no part.
                if (!(kb.c_2.a(str, str2)) || this.status != typeDescriptor.status || this.serial != typeDescriptor.serial || !(kb.c_2.a(this.type, typeDescriptor.type))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, plus a constant null slot.
        Object[] values = new Object[]{Long.valueOf(this.serial), null, this.name, this.status, this.type};
        return Objects.hash(values);
    }

    @Override
    public final Object resolveInternal(final OutcomeSink sink, final boolean detail, final Integer num, final Integer num2, final String str) {
        OutcomeSink unwrapped = CashboxUtils.unwrapType(sink);
        if (kb.c_2.a(unwrapped, DbUtility.pool4)) {
            return CommonHelper.describeRequest(this, detail);

        } else if (kb.c_2.a(unwrapped, DbUtility.pool3)) {
            return this.name + ":" + this.status;

        } else if (kb.c_2.a(unwrapped, DbUtility.pool2)) {
            FormatBuilder builder = new JsonWriter(sink, 2, 1);
            CommonHelper.addTransactionFields(builder, this, detail);
            return (String) builder.build();

        } else if (kb.c_2.a(unwrapped, DbUtility.pool1)) {
            // Only the CSV branch uses num; num2 and str reach only the fallback call.
            FormatBuilder builder = new CsvWriter(sink, num, 12);
            CommonHelper.addTransactionFields(builder, this, detail);
            return (String) builder.build();

        } else if (kb.c_2.a(unwrapped, DbUtility.pool0)) {
            FormatBuilder builder = new JsonWriter(sink, 2, 0);
            CommonHelper.addTransactionFields(builder, this, detail);
            return (PersistableBundle) builder.build();

        } else {
            return CashboxUtils.invokeWithErrorCapture(sink, this, detail, num, num2, str);
        }
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder builder, boolean detail, Integer num) {
        CommonHelper.addTransactionFields(builder, this, detail);
        return builder;
    }

    @Override
    public final String toString() {
        // Gives the same text as the pool4 output without detail.
        return CommonHelper.describeRequest(this, false);
    }
}
