/*
 * Holds one protocol message as a value: the constructor fixes every field and stamps the time of
 * creation. The carried bundles are reached through getBundle, and getDescriptor walks them along
 * the INFO bundle, then its REQUEST target, then that target's fields, to build a
 * ServiceDescriptor. An Interval is built only from the target's DELIVERY sub-bundle. getLevel and
 * getName supply the LogLevelProvider view, and toString the log text.
 */
package messages;

import android.os.Messenger;
import android.os.PersistableBundle;

import app.DeliveryOptions;
import app.Interval;
import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.VersionBound;
import app.VersionNumber;
import app.keys.BundleKeys;
import app.keys.BundleReader;
import app.keys.HashedKey;
import app.keys.InputKeys;
import app.keys.MediaKeys;
import app.keys.RootKeyRegistry;
import app.report2.CashRegisterReportUtils;
import app.tls.AbstractConverter;
import enums.BarcodeTypes;
import logging.LogLevelProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One message of the service protocol, sent or received over a Messenger: its status bits, the
 * protocol and version it speaks, its sequence bound and the bundles it carries, keyed by
 * BundleKeys. A message that came from the remote side keeps the messenger to reply to.
 */
public final class Request implements BundleReader, LogLevelProvider {

    public final int status;

    public final VersionNumber version;

    public final String origin;

    public final String clientId;

    public final ProtocolVersion protocol;

    public final VersionBound bound;

    public final DeliveryOptions delivery;

    public final Map<HashedKey, PersistableBundle> bundles;

    public final Messenger replyTo;

    public final long timestamp;

    public Request(int status, VersionNumber version, String origin, String clientId, ProtocolVersion protocol,
                   VersionBound bound, DeliveryOptions delivery, Map<HashedKey, PersistableBundle> bundles, Messenger replyTo) {
        this.status = status;
        this.version = version;
        this.origin = origin;
        this.clientId = clientId;
        this.protocol = protocol;
        this.bound = bound;
        this.delivery = delivery;
        // The map, not the bundles in it, is copied into a LinkedHashMap, so insertion order is
        // kept and later changes to the caller's map are not seen; null becomes an empty map, so
        // getBundle and toString never meet a null map.
        this.bundles = bundles == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(bundles));
        this.replyTo = replyTo;
        // Wall-clock time at construction, not at sending or receipt.
        this.timestamp = System.currentTimeMillis();
    }

    /** The id the exchange runs under; a reply is sent under the id of the message it answers. */
    public final String key() {
        return clientId;
    }

    /** Which side the message came from ("client" or "remote"), with its id when it has one. */
    public final String subject() {
        // With origin "remote" and id "a1" this gives "remote:a1"; without an id it is the origin
        // alone.
        return clientId == null ? origin : origin + ":" + clientId;
    }

    public final PersistableBundle getBundle(HashedKey key) {
        return bundles.get(key);
    }

    /** The service target written under REQUEST in the info bundle, or null when none is there. */
    public final ServiceDescriptor getDescriptor() {
        PersistableBundle info = getBundle(BundleKeys.INFO);
        // A missing info bundle short-circuits to a null target, so the next check covers both
        // cases.
        PersistableBundle target = info == null ? null : (PersistableBundle) AbstractConverter.getValueFor(info, RootKeyRegistry.REQUEST);
        if (target == null) {
            return null;
        }
        String description = (String) AbstractConverter.getValueFor(target, MediaKeys.DESCRIPTION);
        // The description is required because it is parsed as the UUID below; UUID.fromString
        // throws IllegalArgumentException when the text is not a UUID.
        if (description == null) {
            return null;
        }
        String address = (String) AbstractConverter.getValueFor(target, MediaKeys.ADDRESS);
        Integer protocolCode = (Integer) AbstractConverter.getValueFor(target, MediaKeys.PROTOCOL);
        Interval interval = null;
        PersistableBundle delivery = (PersistableBundle) AbstractConverter.getValueFor(target, MediaKeys.DELIVERY);
        // An Interval is built only when the delivery sub-bundle exists and holds VALUE; otherwise
        // interval stays null.
        Integer value = delivery == null ? null : (Integer) AbstractConverter.getValueFor(delivery, InputKeys.VALUE);
        if (value != null) {
            Integer count = (Integer) AbstractConverter.getValueFor(delivery, InputKeys.COUNT);
            Integer limit = (Integer) AbstractConverter.getValueFor(delivery, InputKeys.LIMIT);
            Boolean reached = (Boolean) AbstractConverter.getValueFor(delivery, InputKeys.LIMIT_REACHED);
            Boolean enforced = (Boolean) AbstractConverter.getValueFor(delivery, InputKeys.ENFORCED);
            Boolean enabled = (Boolean) AbstractConverter.getValueFor(delivery, InputKeys.ENABLED);
            Integer mode = (Integer) AbstractConverter.getValueFor(delivery, InputKeys.MODE);
            // A missing count is taken as 0.
            int c = count != null ? count : 0;
            int[] modes = BarcodeTypes.values(3);
            // Missing flags default as follows: enforced false, enabled true. A missing reached
            // flag is derived: count 5 with limit 5 gives true, and no limit gives false. A mode
            // outside 0 to modes.length-1 maps to 0.
            interval = new Interval(value, c, limit, enforced != null && enforced,
                    reached != null ? reached : limit != null && c >= limit,
                    mode != null && mode >= 0 && mode < modes.length ? modes[mode] : 0, enabled == null || enabled);
        }
        // Address falls back to the description text. Each value is cast to its expected type, so
        // a bundle holding another type throws ClassCastException.
        return new ServiceDescriptor((String) AbstractConverter.getValueFor(target, MediaKeys.KEY),
                protocolCode == null ? null : CashRegisterReportUtils.toBytePair(protocolCode),
                UUID.fromString(description), address != null ? address : description,
                (Long) AbstractConverter.getValueFor(target, MediaKeys.TIMESTAMP),
                (Integer) AbstractConverter.getValueFor(target, MediaKeys.PRIORITY), interval,
                (Long) AbstractConverter.getValueFor(target, MediaKeys.EXPIRY));
    }

    @Override
    public final Integer getLevel() {
        // The log level comes from the delivery options, and is null when the message has none.
        return delivery == null ? null : delivery.getLevel();
    }

    @Override
    public final String getName() {
        return protocol + "/" + bound;
    }

    @Override
    public final String toString() {
        // Only the bundle keys are listed, never their contents.
        return "Request(" + subject() + ", " + protocol + ", " + bound + ", v" + version + ", status " + status + ", " + bundles.keySet() + ")";
    }
}
