/*
 * A store record that renders itself in several output formats. The constructor resolves the zone
 * code to a Zone and sets up three lazily computed values, each a StoreResolver in one mode: the
 * time zone, a full description used for display and toString, and the unforced JSON text.
 * resolveInternal serves unforced display and JSON requests from those cached values and builds
 * fresh output through ByteList.writeStore otherwise. Equality and hashing use only the numeric
 * id, while ordering compares the code without regard to case.
 */
package billing;

import android.os.PersistableBundle;

import app.ui.helpers.AppUtils;

import app.tls.AbstractConverter;

import app.dispatch.ByteList;
import app.dispatch.CsvWriter;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;
import app.dispatch.Writer2;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import app.receipt.layout.Zone;

import base.LazyMode;
import base.LazyValue;

import app.payment.LocalizedKey;
import app.payment.OutcomeSink;
import payment.PrinterConfiguration;

import app.report.CommonHelper;

import support.types.ObjectUtils;

public final class Store implements Writer2, PrinterConfiguration, Comparable {

    public final long id;
    public final String name;
    public final String code;
    public final String country;
    public final String region;
    public final String city;
    public final String street;
    // the street address, as the payment receipt reads it
    public final String address;
    public final String zip;
    public final boolean active;
    public final String timeZoneId;
    public final Object timeZone;
    public final Zone currency;
    public final Object label;
    public final Object summary;

    /**
     * zoneCode itself is not stored; only the Zone it resolves to is kept, in currency.
     */
    public Store(long id, String name, String code, String country, String region, String city, String zoneCode, String street, String zip, String timeZoneId, boolean active) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.country = country;
        this.region = region;
        this.city = city;
        this.street = street;
        this.address = street;
        this.zip = zip;
        this.active = active;
        this.timeZoneId = timeZoneId;
        this.timeZone = AppUtils.createLazyByMode(LazyMode.NONE, new StoreResolver(this, 2));
        Zone zone = CommonHelper.countryFromCode(zoneCode);
        if (zone != null) {
            this.currency = zone;
            this.label = AppUtils.createLazyByMode(LazyMode.NONE, new StoreResolver(this, 1));
            this.summary = AppUtils.createLazyByMode(LazyMode.NONE, new StoreResolver(this, 0));
            return;
        }
        // An unknown zone code aborts construction with an IllegalArgumentException whose message
        // is the code after "!".
        throw new IllegalArgumentException("!".concat(zoneCode));
    }

    public final int compareTo(Object obj) {
        String str = this.code;
        String other = ((Store) obj).code;
        // Compares codes ignoring case, so "ab" and "AB" sort as equal even for stores with
        // different ids; a null code on either side throws.
        return str.compareToIgnoreCase(other);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Store)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return this.id == ((Store) obj).id;
    }

    public final int hashCode() {
        return Long.hashCode(this.id);
    }

    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean force, Integer num, Integer num2, String str) {
        OutcomeSink type = CashboxUtils.unwrapType(sink);
        if (ObjectUtils.areEqual(type, DbUtility.displayFormat)) {
            // An unforced display request returns the cached description; a forced one falls
            // through to the id-format text at the end.
            if (!force) {
                return (String) ((LazyValue) this.label).getValue();
            }
        } else if (!ObjectUtils.areEqual(type, DbUtility.idFormat)) {
            if (ObjectUtils.areEqual(type, DbUtility.pool2)) {
                // The cached JSON is reused only when unforced and the sink is not a LocalizedKey,
                // since it was built for DbUtility.pool2 rather than for this sink.
                if (!force && !(sink instanceof LocalizedKey)) {
                    return (String) ((LazyValue) this.summary).getValue();
                }
                FormatBuilder builder = new JsonWriter(sink, 2, 1);
                ByteList.writeStore(builder, this, force);
                return (String) builder.build();
            }
            if (ObjectUtils.areEqual(type, DbUtility.csvFormat)) {
                FormatBuilder builder = new CsvWriter(sink, num, 12);
                ByteList.writeStore(builder, this, force);
                return (String) builder.build();
            }
            if (ObjectUtils.areEqual(type, DbUtility.bundleFormat)) {
                FormatBuilder builder = new JsonWriter(sink, 2, 0);
                ByteList.writeStore(builder, this, force);
                return (PersistableBundle) builder.build();
            }
            return CashboxUtils.invokeWithErrorCapture(sink, this, force, num, num2, str);
        }
        Object[] objArr = new Object[2];
        objArr[0] = this.name;
        objArr[1] = this.code;
        // The last argument is true when the name is just the id in text form, such as id 42 named
        // "42".
        return AbstractConverter.describeObject(this, "Store", objArr, ObjectUtils.areEqual(String.valueOf(this.id), this.name));
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder builder, boolean force, Integer num) {
        ByteList.writeStore(builder, this, force);
        return builder;
    }

    public final String toString() {
        return (String) ((LazyValue) this.label).getValue();
    }
}
