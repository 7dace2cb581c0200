/*
 * Converts between PersistableBundle messages and typed values, choosing the layout by a
 * MessageTypes constant. createRequest reads a received bundle into a value: a step and encrypted
 * payload pair for credentials, a list of stores (optionally wrapped with an Interval) for lists,
 * a single store, a raw result, or an action-dependent value. buildExtras does the reverse,
 * writing a ServiceDescriptor, Store, Integer, ProtocolVersion or result object into a new bundle
 * under the matching keys. The RESULT and ACTION layouts both use ProfileRegistry.ObjectKeyB, so
 * buildExtras writes the value that createRequest reads back. The constructor fixes the client
 * context, logger and mode; only toString depends on mode.
 */
package app.bundle;

import app.dispatch.PaymentClient;

import android.os.PersistableBundle;

import actions.ActionBase;
import actions.ActionDirect;
import actions.ActionRemote;
import actions.PromptStep;
import app.Interval;
import app.IntervalList;
import app.InvalidMessageException;
import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.VersionNumber;
import app.connection.PingSession;
import app.connection.PingSupport;
import app.connection.ServiceCache;
import app.dispatch.ActionResult;
import app.dispatch.Capabilities;
import app.dispatch.ByteList;
import app.dispatch.EncryptedPayload;
import app.dispatch.RemoteIdentity;
import app.dispatch.RequestValidator;
import app.keys.HashedKey;
import app.keys.InputKeys;
import app.keys.MediaKeys;
import app.keys.MessageTypes;
import app.keys.PayloadKeys;
import app.keys.ProfileRegistry;
import app.keys.StoreKeys;
import app.keys.VersionKeys;
import app.payment.CommandStep;
import app.payment.ErrorHandler;
import app.tls.AbstractConverter;
import app.ui.helpers.AppUtils;
import billing.Store;
import enums.BarcodeTypes;
import base.LazyValue;
import util.pair.Pair;
import app.report2.CashRegisterReportUtils;
import logger.Logger2;
import support.types.ObjectUtils;
import support.types.Reflection;

import java.util.ArrayList;
import java.util.TimeZone;

public final class BundleMarshaller implements PingSession, PingSupport {
    public final PaymentClient context;
    public final Logger2 logger;
    /**
     * Only mode 1 changes behaviour, and only in toString; getLogger and getTracker return the
     * same field for every mode.
     */
    public final int mode;

    public BundleMarshaller(PaymentClient clientContext, Logger2 logger, int mode) {
        this.mode = mode;
        this.context = clientContext;
        this.logger = logger;
    }

    @Override
    public Object createRequest(ProtocolVersion version, ErrorHandler handler, PersistableBundle bundle, ActionResult result, PersistableBundle extras, VersionNumber versionNumber) {
        // The cast runs before any type check, so a handler that is not an ActionBase fails here,
        // even for the NONE type.
        ActionBase action = (ActionBase) handler;
        Object value = null;
        // The NONE type skips every branch below and goes to the final lookup, which returns the
        // text at MediaKeys.PlainKeyC, or null for a null bundle.
        if (!ObjectUtils.isEqual(version, MessageTypes.List_NONE)) {
            PaymentClient context = this.context;
            Logger2 logger = this.logger;
            if (ObjectUtils.isEqual(version, MessageTypes.List_CREDENTIALS)) {
                // ENTER_CREDENTIALS is the default step and is kept when the status cannot be
                // read.
                PromptStep step = PromptStep.ENTER_CREDENTIALS;
                PromptStep parsedStep;
                if (bundle != null && !bundle.isEmpty()) {
                    try {
                        Object status = AbstractConverter.getValueFor(bundle, ProfileRegistry.ObjectKeyB);
                        // The status maps 0 to ENTER_CREDENTIALS, 1 to INVALID_CREDENTIALS and 2
                        // to SOFTPAY_LOCKED; any other status value maps to INCOMPLETE.
                        if (ObjectUtils.isEqual(status, 0)) {
                            parsedStep = step;
                        } else if (ObjectUtils.isEqual(status, 1)) {
                            parsedStep = PromptStep.INVALID_CREDENTIALS;
                        } else if (ObjectUtils.isEqual(status, 2)) {
                            parsedStep = PromptStep.SOFTPAY_LOCKED;
                        } else {
                            parsedStep = PromptStep.INCOMPLETE;
                        }
                    } catch (Throwable e) {
                        if (logger != null) {
                            logger.logError(e, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                    bundle, e);
                        }
                        // A failed read is logged and yields null, so the step stays
                        // ENTER_CREDENTIALS instead of aborting the parse.
                        parsedStep = null;
                    }
                } else {
                    parsedStep = null;
                }
                if (parsedStep != null) {
                    step = parsedStep;
                }
                // A null or empty bundle is rejected only after step parsing, so the step logic
                // above never affects whether such a message is accepted.
                if (bundle == null || bundle.isEmpty()) {
                    throw new InvalidMessageException(versionNumber, bundle, null, null);
                }
                EncryptedPayload payload;
                try {
                    context.getSession();
                    Capabilities capabilities = ByteList.getCapabilities();
                    RemoteIdentity identity;
                    // The remote identity comes from the current capabilities' session; if there
                    // are no capabilities or no session, the payload stays null and the message is
                    // rejected below.
                    if (capabilities != null) {
                        identity = capabilities.session;
                    } else {
                        identity = null;
                    }
                    if (identity == null) {
                        payload = null;
                    } else {
                        String name = (String) AbstractConverter.requireValue(bundle, PayloadKeys.NAME_KEY, versionNumber);
                        // The command is resolved by looking up the name read from the bundle in
                        // ServiceCache.
                        CommandStep command = (CommandStep) ServiceCache.INSTANCE.lookup(CommandStep.class, name);
                        String tag = (String) AbstractConverter.requireValue(bundle, PayloadKeys.TAG_KEY, versionNumber);
                        ((Number) AbstractConverter.requireValue(bundle, PayloadKeys.TIMEOUT_KEY, versionNumber)).longValue();
                        byte[] data = (byte[]) AbstractConverter.requireValue(bundle, PayloadKeys.PAYLOAD_KEY, versionNumber);
                        payload = new EncryptedPayload(command, tag, identity, data);
                    }
                } catch (Throwable e) {
                    // Every failure while building the payload, including a failed cast, becomes
                    // an InvalidMessageException that carries the cause.
                    throw new InvalidMessageException(versionNumber, bundle, null, e);
                }
                if (payload == null) {
                    throw new InvalidMessageException(versionNumber, bundle, null, null);
                }
                // The result is a Pair whose first element is the PromptStep and whose second is
                // the EncryptedPayload.
                return new Pair(step, payload);
            }
            if (ObjectUtils.isEqual(version, MessageTypes.List_LIST)) {
                if (bundle != null) {
                    // The entry count comes from key "s". When that key is absent it falls back to
                    // bundle.size(), which counts every key in the bundle, including the interval
                    // keys.
                    Integer storedSize = (Integer) AbstractConverter.getValueByHashedKey(bundle, "s", int.class);
                    int size;
                    if (storedSize != null) {
                        size = storedSize;
                    } else {
                        size = bundle.size();
                    }
                    // An Interval is built only when the start value at IntKeyA is present;
                    // otherwise the result is a plain list.
                    Integer storedStart = (Integer) AbstractConverter.getValueFor(bundle, InputKeys.IntKeyA);
                    Interval interval;
                    if (storedStart != null) {
                        int start = storedStart;
                        Integer storedPosition = (Integer) AbstractConverter.getValueFor(bundle, InputKeys.IntKeyB);
                        int position;
                        if (storedPosition != null) {
                            position = storedPosition;
                        } else {
                            position = 0;
                        }
                        Integer limit = (Integer) AbstractConverter.getValueFor(bundle, InputKeys.IntKeyC);
                        Boolean storedReached = (Boolean) AbstractConverter.getValueFor(bundle, InputKeys.BoolKeyD);
                        // A stored flag wins; otherwise the end counts as reached when a limit
                        // exists and position has hit it. For example, position 5 with limit 5
                        // gives true, and a missing limit gives false.
                        boolean reached = storedReached != null ? storedReached.booleanValue()
                                : limit != null && position >= limit.intValue();
                        Boolean storedOptional = (Boolean) AbstractConverter.getValueFor(bundle, InputKeys.BoolKeyE);
                        boolean optionalFlag = storedOptional != null ? storedOptional.booleanValue() : false;
                        Boolean storedDefaultOn = (Boolean) AbstractConverter.getValueFor(bundle, InputKeys.BoolKeyF);
                        // The optional flag defaults to false and the default-on flag defaults to
                        // true when they are absent.
                        boolean defaultOnFlag = storedDefaultOn != null ? storedDefaultOn.booleanValue() : true;
                        Integer storedType = (Integer) AbstractConverter.getValueFor(bundle, InputKeys.IntKeyG);
                        int type;
                        if (storedType != null) {
                            int typeIndex = storedType.intValue();
                            try {
                                // The stored integer is an index into BarcodeTypes.valuesFor(3),
                                // not the type value itself.
                                type = BarcodeTypes.valuesFor(3)[typeIndex];
                            } catch (Exception e) {
                                // an unknown index falls back to no type
                                type = 0;
                            }
                        } else {
                            type = 0;
                        }
                        interval = new Interval(start, position, limit, optionalFlag, reached, type, defaultOnFlag);
                    } else {
                        interval = null;
                    }
                    // Nested bundles are read by index from 0 through size inclusive, so a size of
                    // 2 tries indexes 0, 1 and 2. Null stores are dropped and unreadable entries
                    // are skipped.
                    ArrayList list = new ArrayList<>(size);
                    if (size >= 0) {
                        int index = 0;
                        while (true) {
                            try {
                                Store store = AppUtils.readPaymentTransaction(AbstractConverter.getNestedBundle(bundle, index), versionNumber, logger);
                                if (store != null) {
                                    list.add(store);
                                }
                            } catch (Throwable e) {
                                // entries that cannot be read are skipped
                            }
                            if (index == size) {
                                break;
                            }
                            index++;
                        }
                    }
                    // Without an interval, an empty list leaves value null and the caller gets a
                    // fresh empty ArrayList. With an interval, an IntervalList is returned even
                    // when it holds no stores.
                    if (interval == null) {
                        if (!list.isEmpty()) {
                            value = list;
                        }
                    } else {
                        value = new IntervalList(list, interval);
                    }
                }
                // A null bundle also ends here, returning an empty list rather than null.
                return value == null ? new ArrayList<>(0) : value;
            }
            if (ObjectUtils.isEqual(version, MessageTypes.List_SINGLE)) {
                // The whole bundle is read as one payment transaction; any null or failure
                // handling is left to AppUtils.readPaymentTransaction.
                return AppUtils.readPaymentTransaction(bundle, versionNumber, logger);
            }
            if (ObjectUtils.isEqual(version, MessageTypes.List_RESULT)) {
                // A non-null result argument takes priority over bundle content. Otherwise the raw
                // ObjectKeyB value is returned, which is the value buildExtras writes for this
                // type.
                if (result == null) {
                    if (bundle != null) {
                        return AbstractConverter.getValueFor(bundle, ProfileRegistry.ObjectKeyB);
                    }
                    return null;
                }
                return result;
            }
            // ACTION returns the result only when one is given; with a null result it falls
            // through to the action-based resolution below.
            if (ObjectUtils.isEqual(version, MessageTypes.List_ACTION) && result != null) {
                return result;
            }
            Object resolved;
            if (action instanceof ActionDirect) {
                context.getSession();
                // A direct action resolves to the current capabilities and ignores the bundle.
                resolved = ByteList.getCapabilities();
            } else {
                if (!(action instanceof ActionRemote)) {
                    Integer code = 100;
                    String simpleName = Reflection.getOrCreateKotlinClass(action.getClass()).getSimpleName();
                    String message = "!unmarshall: " + action + " (" + simpleName + ")";
                    // Any action that is neither direct nor remote is reported through
                    // ActionResult.throwJob with a message naming the action and its class.
                    new ActionResult(null, null, 310, code, 0, null, message, null, 3535).throwJob();
                    throw null;
                }
                Object stored;
                if (bundle != null) {
                    stored = AbstractConverter.getValueFor(bundle, ProfileRegistry.ObjectKeyB);
                } else {
                    stored = null;
                }
                Object[] items;
                // A remote action expects an Object[] under ObjectKeyB; a missing entry or any
                // other type gives an empty list.
                if (stored instanceof Object[]) {
                    items = (Object[]) stored;
                } else {
                    items = null;
                }
                if (items != null) {
                    int length = items.length;
                    ArrayList list = new ArrayList<>(length);
                    if (length >= 0) {
                        int index = 0;
                        while (true) {
                            try {
                                // String.valueOf turns each element into text, so a null element
                                // becomes the string "null" rather than being dropped.
                                list.add(String.valueOf(items[index]));
                            } catch (Throwable e) {
                                // entries that cannot be read are skipped
                            }
                            if (index == length) {
                                break;
                            }
                            index++;
                        }
                    }
                    if (!list.isEmpty()) {
                        value = list;
                    }
                }
                // An empty array also yields a fresh empty list, never null.
                resolved = value == null ? new ArrayList<>(0) : value;
            }
            return resolved;
        }
        if (bundle != null) {
            return (String) AbstractConverter.getValueFor(bundle, MediaKeys.PlainKeyC);
        }
        return null;
    }

    @Override
    public final Logger2 getLogger() {
        switch(this.mode) {
            default:
                return this.logger;
        }
    }

    @Override
    public final PaymentClient getTracker() {
        switch(this.mode) {
            default:
                return this.context;
        }
    }

    @Override
    public PersistableBundle buildExtras(ProtocolVersion version, RequestValidator validator, Object value, VersionNumber versionNumber) {
        PersistableBundle bundle = new PersistableBundle();
        // The validator's owner must be an ActionBase, or the cast fails before any checks run.
        ActionBase action = (ActionBase) validator.owner;
        // Only direct and remote actions can be marshalled; any other owner is reported at the end
        // of the method.
        boolean supported = action instanceof ActionDirect || action instanceof ActionRemote;
        Integer integer = null;
        ProtocolVersion protocolVersion = null;
        Object matched = null;
        if (supported) {
            if (ObjectUtils.isEqual(version, MessageTypes.List_LIST)) {
                ServiceDescriptor descriptor;
                // A ServiceDescriptor takes priority; a Store is tried only when the value is not
                // a descriptor.
                if (value instanceof ServiceDescriptor) {
                    descriptor = (ServiceDescriptor) value;
                } else {
                    descriptor = null;
                }
                if (descriptor != null) {
                    AbstractConverter.putValue(bundle, MediaKeys.PlainKeyA, descriptor.key);
                    HashedKey versionKey = MediaKeys.PlainKeyB;
                    ProtocolVersion descriptorVersion = descriptor.version;
                    // The protocol version is packed into one Integer by
                    // CashRegisterReportUtils.combineBytes. A descriptor without a version writes
                    // null, since matched is still null at this point.
                    AbstractConverter.putValue(bundle, versionKey, descriptorVersion != null ? Integer.valueOf(CashRegisterReportUtils.combineBytes(descriptorVersion)) : matched);
                    AbstractConverter.putValue(bundle, MediaKeys.PlainKeyC, descriptor.getDescription());
                    AbstractConverter.putValue(bundle, MediaKeys.PlainKeyD, descriptor.address);
                    AbstractConverter.putValue(bundle, MediaKeys.LongKeyH, descriptor.timestamp);
                    // The delivery value is nested as its own PersistableBundle.
                    AbstractConverter.putValue(bundle, MediaKeys.BundleKeyF, CashRegisterReportUtils.toPersistableBundle(descriptor.delivery));
                    AbstractConverter.putValue(bundle, MediaKeys.LongKeyG, descriptor.expiry);
                    AbstractConverter.putValue(bundle, MediaKeys.IntKeyE, descriptor.priority);
                    return bundle;
                }
                Store store;
                if (value instanceof Store) {
                    store = (Store) value;
                } else {
                    store = null;
                }
                // A value that is neither a descriptor nor a store writes nothing, and the empty
                // bundle is returned at the end.
                if (store != null) {
                    new PersistableBundle();
                    // The store id is written as a string, and the currency as its code.
                    AbstractConverter.putValue(bundle, StoreKeys.ID, String.valueOf(store.id));
                    AbstractConverter.putValue(bundle, StoreKeys.NAME, store.name);
                    AbstractConverter.putValue(bundle, StoreKeys.CODE, store.code);
                    AbstractConverter.putValue(bundle, StoreKeys.COUNTRY, store.country);
                    AbstractConverter.putValue(bundle, StoreKeys.REGION, store.region);
                    AbstractConverter.putValue(bundle, StoreKeys.CITY, store.city);
                    AbstractConverter.putValue(bundle, StoreKeys.CURRENCY, store.currency.code);
                    AbstractConverter.putValue(bundle, StoreKeys.STREET, store.street);
                    AbstractConverter.putValue(bundle, StoreKeys.ZIP, store.zip);
                    AbstractConverter.putValue(bundle, StoreKeys.ACTIVE, store.active);
                    HashedKey timeZoneKey = StoreKeys.TIMEZONE;
                    // The time zone is resolved lazily from the store and stored by its ID, or as
                    // null when it resolves to nothing.
                    TimeZone timeZone = (TimeZone) ((LazyValue) store.timeZone).getValue();
                    AbstractConverter.putValue(bundle, timeZoneKey, timeZone != null ? timeZone.getID() : matched);
                    return bundle;
                }
            } else if (ObjectUtils.isEqual(version, MessageTypes.List_SINGLE)) {
                // SINGLE writes only Integer values; any other value leaves the bundle empty.
                if (value instanceof Integer) {
                    integer = (Integer) value;
                    matched = integer;
                }
                if (matched != null) {
                    new PersistableBundle();
                    int intValue = integer.intValue();
                    AbstractConverter.putValue(bundle, StoreKeys.INT_VALUE, intValue);
                    return bundle;
                }
            } else if (!ObjectUtils.isEqual(version, MessageTypes.List_CREDENTIALS)) {
                // NONE and ACTION_CHECK expect a ProtocolVersion, which is written as separate
                // major and minor entries.
                if (ObjectUtils.isEqual(version, MessageTypes.List_NONE) || ObjectUtils.isEqual(version, MessageTypes.List_ACTION_CHECK)) {
                    if (value instanceof ProtocolVersion) {
                        protocolVersion = (ProtocolVersion) value;
                        matched = protocolVersion;
                    }
                    if (matched != null) {
                        new PersistableBundle();
                        AbstractConverter.putValue(bundle, VersionKeys.MAJOR, protocolVersion.major);
                        AbstractConverter.putValue(bundle, VersionKeys.MINOR, protocolVersion.minor);
                        return bundle;
                    }
                } else if (ObjectUtils.isEqual(version, MessageTypes.List_RESULT) || ObjectUtils.isEqual(version, MessageTypes.List_ACTION)) {
                    // RESULT and ACTION store null as Boolean.FALSE under ObjectKeyB, so
                    // createRequest reads back false rather than a missing value.
                    Object stored = value == null ? Boolean.FALSE : value;
                    new PersistableBundle();
                    AbstractConverter.putValue(bundle, ProfileRegistry.ObjectKeyB, stored);
                }
            }
            return bundle;
        }
        // Unsupported owners are reported through throwJob with a message naming this marshaller.
        Integer code = 100;
        String simpleName = Reflection.getOrCreateKotlinClass(BundleMarshaller.class).getSimpleName();
        String message = "!marshall: " + this + " (" + simpleName + ")";
        new ActionResult(null, null, 310, code, 0, null, message, null, 3535).throwJob();
        throw null;
    }

    @Override
    public String toString() {
        switch(this.mode) {
            case 1:
                // Mode 1 is described through describeWithArgs with the label HeaderMarshaller;
                // every other mode uses Object.toString.
                return AbstractConverter.describeWithArgs(this, new Object[] { "HeaderMarshaller" }, false);
            default:
                return super.toString();
        }
    }
}
