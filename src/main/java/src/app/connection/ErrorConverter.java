/*
 * Converts request result records to and from Android PersistableBundle storage. toBundle flattens
 * a record's priority, sub-code, message, origin, tag and target descriptor, nesting the target
 * and its delivery settings as inner bundles. fromBundle reads such a bundle back and rebuilds the
 * descriptor and its Interval. It then maps the stored priority, sub-code and error code to a
 * reply code and detail, rewrites the message and returns a new record with the origin reversed.
 * Implementers supply getLogger, used only when reading fails, and getTracker, used only on the
 * code 300 path.
 */
package app.connection;

import android.os.PersistableBundle;

import app.Interval;
import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.VersionNumber;
import app.dispatch.ByteList;
import app.dispatch.LocalizedName;
import app.dispatch.PaymentClient;
import app.dispatch.RequestKey;
import app.dispatch.ActionResult;
import app.dispatch.ErrorUtils;
import app.dispatch.Capabilities;
import app.dispatch.RemoteIdentity;
import app.payment.Location;
import app.helper.CashboxUtils;
import app.ui.helpers.AppUtils;
import app.keys.KeyGroupL;
import app.keys.HashedKey;
import app.keys.MediaKeys;
import app.keys.InputKeys;
import app.tls.AbstractConverter;
import app.report2.CashRegisterReportUtils;
import logger.Logger2;
import support.types.ObjectUtils;
import ranges.IntRange;
import util.pair.Pair;
import text.TextUtils2;
import enums.BarcodeTypes;

import java.util.UUID;

public interface ErrorConverter {

    // Stores the record's status fields and its target in a bundle.
    static PersistableBundle toBundle(ActionResult requestRecord) {
        Object value;
        // A null record yields a null bundle, so callers must handle null rather than an empty
        // bundle.
        if (requestRecord == null) {
            return null;
        }
        PersistableBundle persistableBundle = new PersistableBundle();
        AbstractConverter.putValue(persistableBundle, KeyGroupL.PRIORITY, requestRecord.getPriority());
        AbstractConverter.putValue(persistableBundle, KeyGroupL.SUB_CODE, requestRecord.getSubCode());
        AbstractConverter.putValue(persistableBundle, KeyGroupL.MESSAGE, requestRecord.message);
        HashedKey targetKey = KeyGroupL.TARGET;
        ServiceDescriptor target = requestRecord.target;
        // Without a target, the TARGET entry receives null instead of a nested bundle, and
        // fromBundle then builds no ServiceDescriptor.
        if (target != null) {
            PersistableBundle targetBundle = new PersistableBundle();
            AbstractConverter.putValue(targetBundle, MediaKeys.PlainKeyA, target.key);
            HashedKey versionKey = MediaKeys.IntKeyB;
            ProtocolVersion protocolVersion = target.version;
            if (protocolVersion != null) {
                // The protocol version is packed into one value by combineBytes; fromBundle
                // unpacks the stored Integer with toBytePair.
                value = CashRegisterReportUtils.combineBytes(protocolVersion);
            } else {
                value = null;
            }
            AbstractConverter.putValue(targetBundle, versionKey, value);
            AbstractConverter.putValue(targetBundle, MediaKeys.PlainKeyC, target.getDescription());
            AbstractConverter.putValue(targetBundle, MediaKeys.PlainKeyD, target.address);
            AbstractConverter.putValue(targetBundle, MediaKeys.LongKeyH, target.timestamp);
            // Delivery settings go in as their own nested bundle, which fromBundle turns back into
            // an Interval only when it holds a VALUE entry.
            AbstractConverter.putValue(targetBundle, MediaKeys.BundleKeyF, CashRegisterReportUtils.toPersistableBundle(target.delivery));
            AbstractConverter.putValue(targetBundle, MediaKeys.LongKeyG, target.expiry);
            AbstractConverter.putValue(targetBundle, MediaKeys.IntKeyE, target.priority);
            value = targetBundle;
        } else {
            value = null;
        }
        AbstractConverter.putValue(persistableBundle, targetKey, value);
        // Calls name() on origin, so the record must carry a non-null origin here.
        AbstractConverter.putValue(persistableBundle, KeyGroupL.ORIGIN, requestRecord.origin.name());
        AbstractConverter.putValue(persistableBundle, KeyGroupL.TAG, requestRecord.tag);
        return persistableBundle;
    }

    // Rebuilds a stored record and turns its status into the reply record; null when the bundle is empty or unreadable.
    default ActionResult fromBundle(RemoteIdentity remoteIdentity, PersistableBundle persistableBundle, VersionNumber versionNumber) {
        Throwable th;
        Integer resultCode;
        Interval interval;
        Logger2 logger2 = getLogger();
        // A null or empty bundle skips all parsing and falls through to the final null return.
        if (persistableBundle != null && !persistableBundle.isEmpty()) {
            try {
                // Only the exact name "LOCAL" reads back as local; any other or missing origin
                // becomes REMOTE.
                boolean isLocal = ObjectUtils.areEqual(AbstractConverter.getValueFor(persistableBundle, KeyGroupL.ORIGIN), "LOCAL");
                Location local = Location.LOCAL;
                Location remote = Location.REMOTE;
                Location origin = isLocal ? local : remote;
                LocalizedName locale = AppUtils.readLocaleFromBundle((PersistableBundle) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.LOCALE), versionNumber);
                String tag = (String) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.TAG);
                Integer storedPriority = (Integer) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.PRIORITY);
                // A missing priority defaults to 450, which routes the record through the 450
                // branch of the mapping below.
                int priority = storedPriority != null ? storedPriority.intValue() : 450;
                String[] names = ErrorUtils.ANDROID_PACKAGES;
                // Both keys are tagged remote whatever the stored origin is; only the final detail
                // key uses local.
                RequestKey priorityKey = new RequestKey(priority, remote, false);
                RequestKey subCodeKey = ErrorUtils.create((Integer) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.SUB_CODE), remote);
                Integer storedRequestId = (Integer) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.REQUEST_ID);
                // A missing request id becomes 0, and that value is carried unchanged into the
                // reply.
                int requestId = storedRequestId != null ? storedRequestId.intValue() : 0;
                String message = (String) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.MESSAGE);
                PersistableBundle targetBundle = (PersistableBundle) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.TARGET);
                ServiceDescriptor serviceDescriptor = null;
                if (targetBundle != null) {
                    String key = (String) AbstractConverter.getValueFor(targetBundle, MediaKeys.PlainKeyA);
                    if (key == null) {
                        // A target without a key falls back to "pos".
                        key = "pos";
                    }
                    Integer storedVersion = (Integer) AbstractConverter.getValueFor(targetBundle, MediaKeys.IntKeyB);
                    ProtocolVersion version = storedVersion != null ? CashRegisterReportUtils.toBytePair(storedVersion.intValue()) : null;
                    String id = (String) AbstractConverter.getValueFor(targetBundle, MediaKeys.PlainKeyC);
                    String address = (String) AbstractConverter.getValueFor(targetBundle, MediaKeys.PlainKeyD);
                    // The address falls back to the id, so after this only a missing id prevents
                    // building the descriptor.
                    if (address == null) {
                        address = id;
                    }
                    Long timestamp = (Long) AbstractConverter.getValueFor(targetBundle, MediaKeys.LongKeyH);
                    Long expiry = (Long) AbstractConverter.getValueFor(targetBundle, MediaKeys.LongKeyG);
                    Integer targetPriority = (Integer) AbstractConverter.getValueFor(targetBundle, MediaKeys.IntKeyE);
                    if (id != null && address != null) {
                        // A malformed id makes UUID.fromString throw, which the outer catch turns
                        // into a null result for the whole bundle, not just the target.
                        UUID uuid = UUID.fromString(id);
                        PersistableBundle deliveryBundle = (PersistableBundle) AbstractConverter.getValueFor(targetBundle, MediaKeys.BundleKeyF);
                        if (deliveryBundle != null) {
                            Integer storedValue = (Integer) AbstractConverter.getValueFor(deliveryBundle, InputKeys.VALUE);
                            // Without a VALUE entry the delivery bundle is ignored and the
                            // descriptor gets a null interval.
                            if (storedValue != null) {
                                int intervalValue = storedValue.intValue();
                                Integer storedCount = (Integer) AbstractConverter.getValueFor(deliveryBundle, InputKeys.COUNT);
                                int count = storedCount != null ? storedCount.intValue() : 0;
                                Integer limit = (Integer) AbstractConverter.getValueFor(deliveryBundle, InputKeys.LIMIT);
                                Boolean storedReached = (Boolean) AbstractConverter.getValueFor(deliveryBundle, InputKeys.LIMIT_REACHED);
                                // A stored flag wins. Otherwise the limit counts as reached when
                                // count meets it: count 3 with limit 3 gives true, count 2 gives
                                // false, and no limit gives false.
                                boolean limitReached = storedReached != null ? storedReached.booleanValue() : limit != null && count >= limit.intValue();
                                Boolean storedEnforced = (Boolean) AbstractConverter.getValueFor(deliveryBundle, InputKeys.ENFORCED);
                                boolean enforced = storedEnforced != null ? storedEnforced.booleanValue() : false;
                                Boolean storedEnabled = (Boolean) AbstractConverter.getValueFor(deliveryBundle, InputKeys.ENABLED);
                                // Missing flags default to not enforced and enabled.
                                boolean enabled = storedEnabled != null ? storedEnabled.booleanValue() : true;
                                Integer storedMode = (Integer) AbstractConverter.getValueFor(deliveryBundle, InputKeys.MODE);
                                int mode;
                                if (storedMode != null) {
                                    int modeIndex = storedMode.intValue();
                                    try {
                                        // The stored mode is an index into the array from
                                        // BarcodeTypes.values(3). An index outside that array
                                        // throws and is replaced by mode 0, as is a missing mode.
                                        mode = BarcodeTypes.values(3)[modeIndex];
                                    } catch (Exception unused) {
                                        mode = 0;
                                    }
                                } else {
                                    mode = 0;
                                }
                                interval = new Interval(intervalValue, count, limit, enforced, limitReached, mode, enabled);
                            } else {
                                interval = null;
                            }
                        } else {
                            interval = null;
                        }
                        serviceDescriptor = new ServiceDescriptor(key, version, uuid, address, timestamp, targetPriority, interval, expiry);
                    }
                }
                String sourceName;
                // Remote records take their source name from the caller's identity, with "N/A"
                // when there is no identity or no name; local ones use the app's own source name.
                if (origin.isRemote()) {
                    sourceName = remoteIdentity != null ? CashboxUtils.getName(remoteIdentity) : null;
                    if (sourceName == null) {
                        sourceName = "N/A";
                    }
                } else {
                    sourceName = AppUtils.localSourceName();
                }
                // This intermediate record supplies the getters and fields used by the mapping;
                // the returned record is built separately below.
                ActionResult requestRecord = new ActionResult(tag, serviceDescriptor, priorityKey, subCodeKey, requestId, origin, sourceName, message, null, locale, 1036);
                String text = requestRecord.message;
                Integer storedErrorCode = (Integer) AbstractConverter.getValueFor(persistableBundle, KeyGroupL.ERROR_CODE);
                // A missing error code is 0, which matches none of the special error values
                // checked below.
                int errorCode = storedErrorCode != null ? storedErrorCode.intValue() : 0;
                Pair pair;
                // Maps the stored priority, sub-code and error code to the reply code and its detail.
                if (requestRecord.getPriority() == 110) {
                    Integer subCode = requestRecord.getSubCode();
                    if (subCode != null && subCode.intValue() == 30) {
                        // For sub-code 30 the message decides: text containing
                        // AUTHENTICATION_REQUIRED gives 2900, text containing only CONFIG_REQUIRED
                        // gives 2950, and anything else gives 420.
                        resultCode = !TextUtils2.contains(text, "AUTHENTICATION_REQUIRED", false) ? TextUtils2.contains(text, "CONFIG_REQUIRED", false) ? 2950 : 420 : 2900;
                    } else if (subCode != null && subCode.intValue() == 40) {
                        resultCode = 2900;
                    } else if ((subCode != null && subCode.intValue() == 60) || (subCode != null && subCode.intValue() == 61)) {
                        resultCode = 430;
                    } else if (subCode != null && subCode.intValue() == 70) {
                        resultCode = 2950;
                    } else if (subCode != null && subCode.intValue() == 71) {
                        resultCode = 2960;
                    } else if (subCode == null || subCode.intValue() != 592) {
                        // Sub-code 592 is caught by the next branch first. Other sub-codes inside
                        // IntRange(580, 599, 1), such as 585, give 410, and anything else,
                        // including null, gives 420.
                        resultCode = subCode != null && new IntRange(580, 599, 1).contains(subCode) ? 410 : 420;
                    } else {
                        resultCode = 430;
                    }
                    pair = new Pair(resultCode, AppUtils.findKey(requestRecord, null));
                } else if (requestRecord.getPriority() == 490) {
                    Integer subCode1 = requestRecord.getSubCode();
                    // Priority 490 keeps 490 as the code and picks detail 78 for sub-code 501, 77
                    // otherwise.
                    pair = new Pair(490, Integer.valueOf(subCode1 != null && subCode1.intValue() == 501 ? 78 : 77));
                } else if (requestRecord.getPriority() == 450) {
                    Integer subCode2 = requestRecord.getSubCode();
                    if (subCode2 != null && subCode2.intValue() == 550) {
                        resultCode = 410;
                    } else if (subCode2 != null && subCode2.intValue() == 551) {
                        resultCode = 420;
                    } else {
                        resultCode = (subCode2 == null || subCode2.intValue() != 552) ? null : Integer.valueOf(430);
                    }
                    // Sub-codes 550, 551 and 552 give code 500 with detail 410, 420 or 430. Any
                    // other sub-code gives 460 with the negated error code, so -300 becomes detail
                    // 300.
                    pair = resultCode != null ? new Pair(500, resultCode) : new Pair(460, Integer.valueOf(-errorCode));
                } else if (requestRecord.getPriority() == 470) {
                    pair = new Pair(470, AppUtils.findKey(requestRecord, 5040));
                } else if (requestRecord.getPriority() == 480) {
                    Integer subCode3 = requestRecord.getSubCode();
                    // Sub-code 151 is remapped to code 410 with detail 5020; other sub-codes keep
                    // 480 and a looked-up key.
                    pair = (subCode3 == null || subCode3.intValue() != 151) ? new Pair(480, AppUtils.findKey(requestRecord, null)) : new Pair(410, 5020);
                } else if (requestRecord.getPriority() == 510) {
                    Integer subCode4 = requestRecord.getSubCode();
                    // Sub-code 409 maps to code 330 with detail 199. Otherwise the code is 550
                    // with the found key, or with the default key when the lookup finds none.
                    if (subCode4 == null || subCode4.intValue() != 409) {
                        RequestKey foundKey = AppUtils.findKey(requestRecord, null);
                        pair = new Pair(550, foundKey == null ? AppUtils.defaultKey(requestRecord) : foundKey);
                    } else {
                        pair = new Pair(330, 199);
                    }
                } else if (requestRecord.getPriority() == 100) {
                    Integer subCode5 = requestRecord.getSubCode();
                    Object subCodeDetail;
                    if (subCode5 != null && subCode5.intValue() == 542) {
                        subCodeDetail = 55;
                    } else if (subCode5 != null && subCode5.intValue() == 543) {
                        subCodeDetail = 57;
                    } else if (subCode5 != null && subCode5.intValue() == 544) {
                        subCodeDetail = 58;
                    } else {
                        subCodeDetail = null;
                    }
                    // Sub-codes 542, 543 and 544 get fixed details 55, 57 and 58; others fall back
                    // to a looked-up key, all under code 120.
                    pair = new Pair(120, subCodeDetail == null ? AppUtils.findKey(requestRecord, null) : subCodeDetail);
                } else if (requestRecord.getPriority() == 500) {
                    RequestKey foundKey = AppUtils.findKey(requestRecord, null);
                    // Code 540 always carries a key, because the default key replaces a failed
                    // lookup.
                    pair = new Pair(540, foundKey == null ? AppUtils.defaultKey(requestRecord) : foundKey);
                } else if (requestRecord.getPriority() == 520) {
                    pair = new Pair(420, AppUtils.defaultKey(requestRecord));
                } else if (requestRecord.getPriority() == 600) {
                    pair = new Pair(600, AppUtils.findKey(requestRecord, null));
                } else if (requestRecord.getPriority() == 101) {
                    pair = new Pair(300, AppUtils.defaultKey(requestRecord));
                } else if (requestRecord.getPriority() == 200) {
                    pair = new Pair(200, AppUtils.defaultKey(requestRecord));
                } else if (requestRecord.getPriority() == 481) {
                    pair = new Pair(410, AppUtils.defaultKey(requestRecord));
                } else if (requestRecord.getPriority() == 320) {
                    pair = new Pair(320, AppUtils.findKey(requestRecord, null));
                } else if (requestRecord.getPriority() != 120 && errorCode != -700) {
                    if (errorCode == -900) {
                        pair = new Pair(900, AppUtils.defaultKey(requestRecord));
                    } else if (errorCode == -100) {
                        pair = new Pair(310, AppUtils.defaultKey(requestRecord));
                    } else if (errorCode == -200) {
                        pair = new Pair(450, AppUtils.defaultKey(requestRecord));
                    } else {
                        // Unlisted error codes get code 460 with a key built from the raw error
                        // code, tagged remote.
                        pair = new Pair(460, ErrorUtils.create(errorCode, remote));
                    }
                } else {
                    pair = new Pair(700, AppUtils.defaultKey(requestRecord));
                }
                int code = ((Number) pair.first).intValue();
                Object detail = pair.second;
                // This check runs after the mapping, so a message containing "runtime invalid"
                // forces code 420 over every branch's result while keeping its detail.
                if (TextUtils2.contains(text, "runtime invalid", true)) {
                    code = 420;
                }
                // Only priority 101 produces code 300, unless overridden above. Its message
                // becomes the part before the first colon compared with the supported actions, so
                // "pay:card" with no capabilities gives "pay != []".
                if (code == 300) {
                    Object expected = TextUtils2.split(text, new String[]{":"}, 2).get(0);
                    getTracker().getSession();
                    Object entityType = EntityType.DEFAULT;
                    Capabilities capabilities = ByteList.getCapabilities();
                    Object supported;
                    if (capabilities == null || (supported = capabilities.supportedActions) == null) {
                        supported = "[]";
                    }
                    text = expected + " != " + supported;
                } else if (code != 460 || !TextUtils2.contains(text, String.valueOf(requestRecord.getPriority()), false)) {
                    text = text + " (" + requestRecord.priorityInfo + ")";
                }
                // The final code becomes the reply's primary key; a RequestKey detail is used as
                // is, while an Integer detail is wrapped as a local key.
                RequestKey codeKey = ErrorUtils.fromCode(code);
                RequestKey detailKey = detail instanceof RequestKey ? (RequestKey) detail : null;
                if (detailKey == null) {
                    detailKey = ErrorUtils.create(detail instanceof Integer ? (Integer) detail : null, local);
                }
                // The reply drops the tag and target and reverses the origin. A local record
                // yields a remote reply named by the app, and a remote record yields a local reply
                // that keeps the resolved source name.
                return new ActionResult(null, null, codeKey, detailKey, requestRecord.requestId, origin == local ? remote : local, origin == local ? AppUtils.localSourceName() : requestRecord.sourceName, text, requestRecord.createJob(null), null, 6159);
            } catch (Throwable th2) {
                th = th2;
                if (logger2 == null) {
                    return null;
                }
                logger2.error(th, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", persistableBundle, th);
                return null;
            }
        }
        return null;
    }

    /**
     * May return null; fromBundle then returns null on failure without logging.
     */
    Logger2 getLogger();

    /**
     * fromBundle calls getSession on this only when the final code is 300.
     */
    PaymentClient getTracker();
}
