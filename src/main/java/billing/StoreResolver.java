/*
 * Computes one of a store's lazily cached values, chosen by mode: 0 the unforced JSON text for
 * DbUtility.pool2, 1 a "Store" description of id, name, code, location fields, zone, street and
 * zip, and any other mode the time zone for the store's zone id.
 */
package billing;

import app.tls.AbstractConverter;

import app.dispatch.ByteList;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;

import functions.Callable;

import app.helper.DbUtility;

import support.types.BaseTask;
import support.types.ObjectUtils;

import java.util.TimeZone;

public final class StoreResolver extends BaseTask implements Callable {

    public final int mode;
    public final Store store;

    public StoreResolver(Store store, int mode) {
        this.mode = mode;
        this.store = store;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                FormatBuilder builder = new JsonWriter(DbUtility.pool2, 2, 1);
                ByteList.writeStore(builder, this.store, false);
                return (String) builder.build();
            }
            case 1: {
                Store store = this.store;
                // The flag passed last is true when the name equals the id in text form, matching
                // the check in Store.resolveInternal.
                return AbstractConverter.describeObject(store, "Store", new Object[]{Long.valueOf(store.id), store.name, store.code, store.country, store.region, store.city, store.currency, store.street, store.zip}, ObjectUtils.areEqual(String.valueOf(store.id), store.name));
            }
            default: {
                String timeZoneId = this.store.timeZoneId;
                if (timeZoneId != null) {
                    try {
                        return TimeZone.getTimeZone(timeZoneId);
                    } catch (Throwable ignored) {
                        // An unusable zone id yields no time zone.
                    }
                }
                // A null zone id gives null rather than a default zone.
                return null;
            }
        }
    }
}
