/*
 * Holds what a remote payment client supports and answers questions about it. The constructor
 * copies the caller's collections into read-only sets and a property index, and builds ruleMap, a
 * validation level per request or callback class chosen from the session's remote version, with
 * overrides applied last. It then derives level and strict, and sets up two lazily built
 * descriptions. getCachedState builds a ScheduledRequest from the fixed fields plus the current
 * quarantine state, and reuses it until that state flips. resolveInternal picks an output form
 * from the unwrapped sink type, and equals reads the cached state of both objects.
 */
package app.dispatch;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.VersionNumber;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.Environment2;
import app.payment.LocalizedKey;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.payment.ValidationLevel;
import app.receipt.layout.CodeName;
import app.receipt.layout.Keyed;
import app.report.CommonHelper;
import app.tls.AbstractConverter;
import app.ui.helpers.AppUtils;
import billing.CaseInsensitiveName;
import billing.Store;
import billing.TypedName;
import payment.driver.CancelResultCallback;
import payment.driver.PaymentCallback;
import payment.driver.RecoveryCallback;
import payment.driver.SoftpayRefundCallback;
import payment.handler.PaymentHandler;
import payment.handler.PrintHandler;
import payment.handler.ReconciliationHandler;
import payment.handler.ReportHandler;
import payment.handler.StatusHandler;
import payment.request.CancelRequest;
import payment.request.PingRequest;
import payment.request.ReceiptRequest;
import payment.request.RefundRequest;
import payment.request.ReportRequest;
import payment.request.ReversalRequest;
import payment.request.SaleRequest;
import payment.request.SettingsRequest;
import payment.request.ShiftRequest;
import payment.request.StatusRequest;
import support.collections.Collections2;
import support.collections.Iterables2;
import collect.MathUtil;
import support.core.KeyValuePair;
import base.LazyMode;
import base.LazyValue;
import support.types.ObjectUtils;

// Description of client capabilities.
public final class Capabilities implements Outcome {

    /**
     * Only Boolean.TRUE counts as allowed when the cached state is built, so null and FALSE both
     * mean not allowed.
     */
    public final Boolean fallbackAllowed;

    // FULL only when every entry of ruleMap is FULL
    public final ValidationLevel level;
    /**
     * Keys are Class objects and values are ValidationLevel. Insertion order is the built-in
     * default order, followed by any override keys that were not already present.
     */
    public final LinkedHashMap ruleMap;
    /**
     * Depends only on flags, not on the validation levels. It is true exactly when flags is zero.
     */
    public final boolean strict;
    public final PaymentClient client;
    public final String name;
    public final VersionNumber versionNumber;
    public final CodeName codeName;
    /**
     * As with fallbackAllowed, only Boolean.TRUE counts as pinned when the cached state is built.
     */
    public final Boolean pinned;

    /**
     * Supplies the environment returned by getPolicy and the remote version that ruleMap is chosen
     * from. It is also part of equals, so it must be non-null.
     */
    public final RemoteIdentity session;

    /**
     * Also exposed as cancellationInterval, and compared by value in equals.
     */
    public final long ttl;

    // Cached request state, rebuilt when the quarantine state changes.
    public volatile ScheduledRequest cachedState;

    /**
     * A bit set read by hasFlag. When it is zero, strict is true; any non-zero value makes
     * describeObject receive true as its last argument.
     */
    public final int flags;

    // Properties by name.
    public final Map propertyIndex;


    public final Object lazyTitle;
    public final Object lazyFallback;
    /**
     * Wall-clock milliseconds taken at construction. It is not final and is left out of equals.
     */
    public long createdAt;
    /**
     * An insertion-ordered, duplicate-free, read-only copy of the constructor argument. privileges
     * and supportedActions point at this same set.
     */
    public final Set aliases;

    public final Set extras;

    public final TypedName typedName;

    public final Keyed keyed;

    public final String tag;

    public final Set allowed;

    public final Set enabled;

    public final Set excluded;

    public final Set required;

    public final Store store;
    // The same sets under the names the report and the request checks read: the transaction types
    // the session allows, its application ids (brands) by name, card schemes, currencies, locales
    // and tipping variants, and the cancellation interval (the session's time to live).
    public final Set privileges;
    /**
     * Each of these fields points at the very object assigned to an earlier field in the
     * constructor, with no copy made. For example, locales and supportedLocales are both the
     * excluded set.
     */
    public final Map supportedApplicationIds;
    public final Set supportedSchemes;
    public final Set supportedCurrencies;
    public final Set supportedLocales;
    public final Set locales;
    public final Set supportedTippingVariants;
    public final long cancellationInterval;

    /** The same values under the names that CommonHelper's terminal fields and TransactionHandler read. */
    public final PaymentClient holder;
    public final VersionNumber compatibility;
    public final TypedName acquirer;
    public final Keyed paymentServiceProvider;
    public final String terminalId;
    public final CodeName defaultScheme;
    public final Set supportedActions;
    public final Set supportedLocalisedTextIds;
    public final Set supportedKeys;

    /**
     * Reads the environment through session.appIdentifier, so both must be non-null.
     */
    public final Environment2 getPolicy() {
        return this.session.appIdentifier.environment;
    }

    public final Environment2 getTarget() {
        return getPolicy();
    }

    /**
     * True only when every bit of code is set in flags, and a zero code or zero flags gives false.
     * Example: flags 0b0110 with code 0b0100 gives true, but code 0b0101 gives false because bit 0
     * is missing.
     */
    public final boolean hasFlag(int code) {
        return (this.flags != 0) && (code != 0) && (this.flags & code) == code;
    }


    public final ScheduledRequest snapshot() {
        return getCachedState();
    }

    /**
     * Reads the volatile field once, so the check and the return use the same object. A cached
     * value is reused only while its idle flag matches whether a quarantine-until time is
     * currently set. No lock is taken, so concurrent callers may each build and store one.
     */
    public final ScheduledRequest getCachedState() {
        ScheduledRequest stateCache = this.cachedState;
        boolean stateRequest = QuarantineState.getQuarantinedUntil() != null;
        if (stateCache != null) {
            if (stateCache.idle == stateRequest) {
                return stateCache;
            }
        }
        // The arguments are: fallbackAllowed is TRUE; tag and store are both non-null; quarantined
        // now; pinned is TRUE; the session.
        ScheduledRequest req = new ScheduledRequest(
                ObjectUtils.areEqual(this.fallbackAllowed, Boolean.TRUE),
                (
                    this.tag != null && this.store != null
                ),
                stateRequest,
                ObjectUtils.areEqual(this.pinned, Boolean.TRUE),
                this.session
        );
        // Stores the result so later calls reuse it until the quarantine state changes.
        this.cachedState = req;
        return req;
    }



    /**
     * Dispatches on the unwrapped sink type. pool4 gives the lazy title when full is false and the
     * detailed description otherwise. pool3 always gives the detailed description. pool2 gives
     * JSON text for LocalizedKey sinks and the lazy fallback text for others. pool1 gives CSV,
     * pool0 gives a PersistableBundle, and any other type goes to
     * CashboxUtils.invokeWithErrorCapture.
     */
    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean full,
                                  Integer code, Integer code2, String prefix) {
        OutcomeSink kind = CashboxUtils.unwrapType(sink);
        if (!ObjectUtils.areEqual(kind, DbUtility.pool4)) {
            if (ObjectUtils.areEqual(kind, DbUtility.pool3)) {
                // Lists the session message, resource, environment, name, cached state (possibly
                // building it), tag, store, property names and subscription list. The last
                // argument is true when any flag is set.
                return AbstractConverter.describeObject(
                        this,
                        "Capabilities",
                        new Object[]{
                                this.session.buildMessage(),
                                this.session.resource,
                                this.getPolicy(),
                                name,
                                this.getCachedState(),
                                tag, store,
                                this.propertyIndex.keySet(),
                                CommonHelper.buildSubscriptionList(this)
                        },
                        this.flags != 0);
            }
            if (!ObjectUtils.areEqual(kind, DbUtility.pool2)) {
                if (ObjectUtils.areEqual(kind, DbUtility.pool1)) {
                    // The CSV writer receives the caller's code and 12. The terminal fields are
                    // added according to full, and the built result is cast to String.
                    FormatBuilder rb = new CsvWriter(sink, code, 12);
                    CommonHelper.addTerminalFields(rb, this, full);
                    return (String) rb.build();
                }
                if (ObjectUtils.areEqual(kind, DbUtility.pool0)) {
                    // Here the JsonWriter's build result is cast to PersistableBundle, while the
                    // pool2 path below casts it to String.
                    FormatBuilder rb = new JsonWriter(sink, 0x02, 0);
                    CommonHelper.addTerminalFields(rb, this, full);
                    return (PersistableBundle) rb.build();
                }
                return CashboxUtils.invokeWithErrorCapture(sink, this, full, code, code2, prefix);
            }
            if (sink instanceof LocalizedKey) {
                FormatBuilder rb = new JsonWriter(sink, 0x02, 1);
                CommonHelper.addTerminalFields(rb, this, full);
                return (String) rb.build();
            } else {
                // Computed once by CapabilityDump with 0x00 and then reused.
                return ((String) ((LazyValue) this.lazyFallback).getValue());
            }
        } else {
            if (!full) return (String) ((LazyValue) this.lazyTitle).getValue();
            return
                    AbstractConverter.describeObject(
                            this,
                            "Capabilities",
                            new Object[]{
                                    this.session.buildMessage(),
                                    this.session.resource,
                                    this.getPolicy(),
                                    name,
                                    this.getCachedState(),
                                    tag, store,
                                    this.propertyIndex.keySet(),
                                    CommonHelper.buildSubscriptionList(this)
                            },
                            this.flags != 0
                    );
        }
    }

    @Override
    public final String toString() {
        // Computed once by CapabilityDump with 0x01. resolveInternal returns the same value for
        // pool4 sinks when full is false.
        return (String) ((LazyValue) this.lazyTitle).getValue();
    }


    /**
     * Compares the environments by identity and the property index by keys only, ignoring values.
     * Comparing the cached states may build and store a new snapshot on either object. flags,
     * client, versionNumber, level and createdAt are not compared directly; flags enters only
     * through strict.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof Capabilities) {
            if (this == other) return true;
            Capabilities ps = (Capabilities) other;
            return (
                ObjectUtils.areEqual(this.name, ps.name) &&
                        this.strict == ps.strict &&
                        this.session.equals(ps.session) &&
                        this.getPolicy() == ps.getPolicy() &&
                        this.getCachedState().equals(ps.getCachedState()) &&
                        ObjectUtils.areEqual(
                            this.typedName,
                            ps.typedName
                        ) &&
                        ObjectUtils.areEqual(this.keyed, ps.keyed) &&
                        ObjectUtils.areEqual(this.tag, ps.tag) &&
                        ObjectUtils.areEqual(this.store, ps.store) &&
                        ObjectUtils.areEqual(this.codeName, ps.codeName) &&
                        this.ttl == ps.ttl &&
                        ObjectUtils.areEqual(this.aliases, ps.aliases) &&
                        ObjectUtils.areEqual(this.ruleMap, ps.ruleMap) &&
                        ObjectUtils.areEqual(this.enabled, ps.enabled) &&
                        ObjectUtils.areEqual(this.required, ps.required) &&
                        ObjectUtils.areEqual(this.excluded, ps.excluded) &&
                        ObjectUtils.areEqual(this.allowed, ps.allowed) &&
                        ObjectUtils.areEqual(this.extras, ps.extras) &&
                        ObjectUtils.areEqual(
                                this.propertyIndex.keySet(),
                                ps.propertyIndex.keySet())
            );
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, because equal objects must have equal names.
        return this.name.hashCode();
    }


    /**
     * Parameter mapping: configurationKey becomes versionNumber and compatibility;
     * acquiringAllowUnsealed becomes fallbackAllowed; storeKey becomes typedName and acquirer;
     * storeSecret becomes keyed and paymentServiceProvider. errorHandlerDescriptor feeds
     * propertyIndex; systemIdentifier, extra and ruleMaxHits become enabled, excluded and
     * required. All collections except ruleOverrides must be non-null, since the copies are built
     * from them.
     */
    public Capabilities(PaymentClient client,
                        String name,
                        VersionNumber configurationKey,
                        RemoteIdentity session,
                        Boolean acquiringAllowUnsealed,
                        Boolean pinned,
                        TypedName storeKey,
                        Keyed storeSecret,
                        String tag,
                        Store store,
                        long ttl,
                        int flags,
                        Set aliases,
                        Collection errorHandlerDescriptor,
                        CodeName provider,
                        Collection systemIdentifier,
                        Collection extra,
                        Collection ruleMaxHits,
                        Collection extras,
                        Set allowed,
                        Map ruleOverrides // override rules
    ) {
        this.client = client;
        this.name = name;
        this.versionNumber = configurationKey;
        this.session = session;
        this.fallbackAllowed = acquiringAllowUnsealed;
        this.pinned = pinned;
        this.typedName = storeKey;
        this.keyed = storeSecret;
        this.tag = tag;
        this.holder = client;
        this.compatibility = configurationKey;
        this.acquirer = storeKey;
        this.paymentServiceProvider = storeSecret;
        this.terminalId = tag;
        this.store = store;

        this.ttl = ttl;
        this.flags = flags;

        // A LinkedHashSet copy keeps first-seen order and drops duplicates. The unmodifiable
        // wrapper blocks changes made through this object.
        this.aliases = Collections.unmodifiableSet(new LinkedHashSet<>(aliases));

        this.enabled = Collections.unmodifiableSet(new LinkedHashSet<>(systemIdentifier));
        this.excluded = Collections.unmodifiableSet(new LinkedHashSet<>(extra));
        this.required = Collections.unmodifiableSet(new LinkedHashSet<>(ruleMaxHits));


        ArrayList keyedList;
        keyedList =
                new ArrayList(
                    Collections2.sizeOrDefault(errorHandlerDescriptor));

        // Every element must be a CaseInsensitiveName. Each one is indexed by its key.
        for (CaseInsensitiveName property : (Collection<CaseInsensitiveName>) errorHandlerDescriptor) {
            keyedList.add(new KeyValuePair(property.key, property));
        }
        LinkedHashMap keyedMap = new LinkedHashMap<>();
        MathUtil.putAll(keyedList, keyedMap);
        // Exposed read-only; keys come from each property's key, in the order the properties were
        // given.
        this.propertyIndex = Collections.unmodifiableMap(keyedMap);
        this.extras = Collections.unmodifiableSet(new LinkedHashSet<>(extras));
        this.allowed = Collections.unmodifiableSet(new LinkedHashSet<>(allowed));
        this.privileges = this.aliases;
        this.supportedApplicationIds = this.propertyIndex;
        this.supportedSchemes = this.extras;
        this.supportedCurrencies = this.required;
        this.supportedLocales = this.excluded;
        this.locales = this.excluded;
        this.supportedTippingVariants = this.allowed;
        // the transaction types the terminal reports, and the ids of the texts it can show
        this.supportedActions = this.aliases;
        this.supportedLocalisedTextIds = this.allowed;
        this.supportedKeys = this.allowed;
        this.cancellationInterval = this.ttl;


        // codeName, and defaultScheme with it, is the provider only when the enabled set contains
        // it, and null otherwise. For example, a provider missing from systemIdentifier leaves
        // both null.
        this.codeName = Iterables2.contains(
                this.enabled, provider
        ) ? provider : null;
        this.defaultScheme = this.codeName;
        this.createdAt = System.currentTimeMillis();


        // Validation level per callback type; some depend on the remote version.
        ValidationLevel hTest9;
        ValidationLevel hTest8;

        LinkedHashMap les;
        les = new LinkedHashMap<>();
        {

            // PaymentCallback and PaymentHandler share one level. It is FULL when the remote
            // version is at least CODE_9_13 (inclusive) and PARTIAL below it.
            hTest8 = this.session.version.compareTo(
                    DefaultKeys.CODE_9_13
            ) >= 0 ?
                    ValidationLevel.FULL :
                            ValidationLevel.PARTIAL;
            les.put(PaymentCallback.class, hTest8);
            les.put(PaymentHandler.class, hTest8);
        }

        // Uses a strict comparison, so a remote version exactly equal to CODE_8_0 still gets
        // PARTIAL.
        les.put(
                ReconciliationHandler.class,
                (this.session.version.compareTo(
                        DefaultKeys.CODE_8_0
                ) > 0) ? ValidationLevel.FULL :
                        ValidationLevel.PARTIAL
        );
        les.put(
                SoftpayRefundCallback.class,
                ValidationLevel.FULL
        );
        les.put(
            RecoveryCallback.class,
            ValidationLevel.FULL
        );
        les.put(
                ReportHandler.class,
                ValidationLevel.FULL
        );
        les.put(PrintHandler.class, ValidationLevel.FULL);
        les.put(CancelResultCallback.class, ValidationLevel.FULL);
        les.put(StatusHandler.class, ValidationLevel.FULL);

        {
            // Sale, cancel, refund and reversal requests get FULL from CODE_9_12 inclusive, and
            // PARTIAL below it.
            hTest9 = this.session.version.compareTo(
                    DefaultKeys.CODE_9_12
            ) >= 0 ?
                    ValidationLevel.FULL :
                    ValidationLevel.PARTIAL;
            les.put(
                    SaleRequest.class,
                    hTest9
            );
            les.put(
                    CancelRequest.class, hTest9
            );
            les.put(
                    RefundRequest.class,
                    hTest9
            );
            les.put(
                    ReversalRequest.class,
                    hTest9
            );
            les.put(
                    ReceiptRequest.class,
                    ValidationLevel.FULL
            );
            les.put(
                    ReportRequest.class,
                    ValidationLevel.FULL
            );
            les.put(
                    SettingsRequest.class,
                    ValidationLevel.FULL
            );
            les.put(
                    ShiftRequest.class, ValidationLevel.FULL
            );
            les.put(
                    StatusRequest.class,
                    ValidationLevel.FULL
            );
            les.put(
                    PingRequest.class,
                    ValidationLevel.FULL
            );

        }

        // Applied after all defaults, so an override replaces the default for the same class and
        // adds new classes at the end. A null map leaves the defaults as they are.
        if (ruleOverrides != null) {
            les.putAll(ruleOverrides);
        }

        this.ruleMap = les;

        LinkedHashMap processMap;


        processMap = this.ruleMap;
        boolean strict;
        boolean f;
        {
            // Starts as FULL and drops to PARTIAL at the first non-FULL value. Example: a remote
            // version below CODE_9_13 makes PaymentCallback PARTIAL, so level is PARTIAL unless an
            // override sets it back to FULL.
            f = true;
            {
                Iterator<ValidationLevel> cursor = processMap.values().iterator();
                if (cursor.hasNext()) {
                    do {
                        if (cursor.next() != ValidationLevel.FULL) {
                            f = false;
                            break;
                        }
                    } while (cursor.hasNext());
                }
            }
            strict = f;
        }

        this.level = strict ? ValidationLevel.FULL :
                ValidationLevel.PARTIAL;
        this.strict = this.flags == 0x00;
        // Both descriptions are created in LazyMode.PUBLICATION and handed this object. They are
        // assigned last, after every other field is set.
        this.lazyTitle = AppUtils.createLazyByMode(LazyMode.PUBLICATION,
                new CapabilityDump(this, 0x01));
        this.lazyFallback = AppUtils.createLazyByMode(LazyMode.PUBLICATION,
                new CapabilityDump(this, 0x00));
    }

}
