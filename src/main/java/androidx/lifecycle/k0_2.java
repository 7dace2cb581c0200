/*
 * Gathers many small deferred computations into one Callable, picked by the kind code e fixed at
 * construction. Each kind casts the single input object i to the type that kind expects. Both
 * call() and c() run the switch. A kind paired with the wrong object fails with ClassCastException
 * when called, not when built. Any code other than 0 to 17 takes the default branch.
 */
package androidx.lifecycle;

import android.os.Messenger;

import app.Interval;
import app.MessageHandler;
import app.MessengerConnection;
import app.ProtocolVersion;
import app.barcode.FieldMap;
import app.barcode.LocaleKey;
import app.barcode.LocaleKeys;
import collections.ListUtil;
import collect.MathUtil;
import app.connection.Ping;
import app.connection.PingIdleTask;
import app.connection.Pinger;
import base.LifecycleState;
import util.pair.Pair;
import app.data.ServerTimestamp;
import app.data.SimpleName;
import app.helper.DbUtility;
import app.dispatch.AbstractDispatcher;
import app.dispatch.DispatchTask;
import app.dispatch.FormatBuilder;
import app.dispatch.PriorityKey;
import app.dispatch.ReadOnlyList;
import app.dispatch.RequestDefinition;
import driver.DriverStatus;
import logging.ExceptionLogger;
import functions.Callable;
import app.ui.helpers.AppUtils;
import app.receipt.layout.Zone;
import app.log2.FileLogWriter;
import app.log2.LogcatWriter;
import app.log2.LoggerProvider;
import app.misc.TaggedAdapter;
import app.payment.AppIdentifier;
import app.payment.IntegrationType;
import app.payment.LocalizedKey;
import app.report.CommonHelper;
import rules.Group;
import rules.Template;
import text.Regions;
import support.types.BaseTask;
import support.types.ObjectHolder;
import support.types.ObjectUtils;
import sync.LockHelper;
import text.util.StringUtils;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class k0_2 extends BaseTask implements Callable {
    public final int e;
    public final Object i;

    public k0_2(int i, Object obj) {
        this.e = i;
        this.i = obj;
    }

    /** The same as call. */
    public final Object c() {
        return call();
    }

    @Override
    public final Object call() {
        switch (this.e) {
            case 0:
                // Kind 0 was the lifecycle library's own lazy lookup (inlined by the shrinker); the
                // library on the class path does it itself and nothing creates this kind.
                return null;
            case 1:
                String str = ((AppIdentifier) this.i).name;
                // An exact match on the reserved name gives the first type, and a name that only
                // starts with it gives WHITE_LABEL. Anything else is THIRD_PARTY. For example, the
                // reserved name followed by ".demo" is WHITE_LABEL.
                return ObjectUtils.equal(str, "io.softpay") ? IntegrationType.SOFTPAY_IO : Regions.startsWith(str, "io.softpay", false) ? IntegrationType.WHITE_LABEL : IntegrationType.THIRD_PARTY;
            case 2:
                String str2 = ((Zone) this.i).name;
                // A null name yields null rather than an error. A name that countryFromCode cannot
                // map throws IllegalArgumentException, with the name after "!".
                if (str2 != null) {
                    Zone.LOOKUP.getClass();
                    Zone countryFromCode = CommonHelper.countryFromCode(str2);
                    if (countryFromCode != null) {
                        return countryFromCode;
                    }
                    throw new IllegalArgumentException("!".concat(str2));
                }
                return null;
            case 3:
                return ((AbstractDispatcher) this.i).getFactory();
            case 4:
                RequestDefinition requestDefinition = (RequestDefinition) this.i;
                ProtocolVersion protocolVersion = requestDefinition.metadata;
                // The prefix is dropped when metadata is null. With version V, children C and
                // backoff B the result is "V: C: B", and without a version it is "C: B".
                String prefix = protocolVersion != null ? protocolVersion + ": " : "";
                return prefix + requestDefinition.children + ": " + requestDefinition.backoff;
            case 5:
                Object source = ((FormatBuilder) this.i).source;
                // Only a LocalizedKey source gives a formatter, using the medium date and time
                // styles (DateFormat.MEDIUM is 2) in its locale. Any other source, or null, yields
                // null.
                LocalizedKey options = source instanceof LocalizedKey ? (LocalizedKey) source : null;
                if (options != null) {
                    return DateFormat.getDateTimeInstance(2, 2, options.locale);
                }
                return null;
            case 6:
                Interval interval = ((ReadOnlyList) this.i).source.delivery;
                return new PriorityKey(interval.tag, interval.step, interval.lower, interval.upper, interval.unbounded, interval.closed, interval.flag);
            case 7:
                Ping ping = (Ping) this.i;
                Pinger pinger = ping.connection;
                SimpleName simpleName = pinger.lock;
                // The pinger's lock is held while the idle task runs. Whatever that task does, the
                // result is always LifecycleState.INSTANCE.
                synchronized (simpleName) {
                    LockHelper.runWith(simpleName, null, new PingIdleTask(ping, pinger, 1));
                }
                return LifecycleState.INSTANCE;
            case 8:
                // The first value in the pair is the estimated server time and the second is local
                // now. The first stays null when no ServerTimestamp is recorded.
                Long l = null;
                LoggerProvider loggerProvider = (LoggerProvider) this.i;
                long currentTimeMillis = System.currentTimeMillis();
                ServerTimestamp serverTimestamp = loggerProvider.component.listener;
                if (serverTimestamp != null) {
                    long j = serverTimestamp.time;
                    if (j != 0) {
                        // Local time elapsed since the stamp is added to the server time. For
                        // example, server 1000, recorded at local 500 with now at 800, gives 1300.
                        long j2 = currentTimeMillis - serverTimestamp.localTime;
                        // This is clamped at zero, so a local clock moved backwards never gives a
                        // time earlier than the recorded server time.
                        if (j2 < 0) {
                            j2 = 0;
                        }
                        l = Long.valueOf(j2 + j);
                    } else {
                        l = Long.valueOf(currentTimeMillis);
                    }
                }
                return new Pair(l, Long.valueOf(currentTimeMillis));
            case 9:
                FileLogWriter fileLogWriter = (FileLogWriter) this.i;
                return StringUtils.concatFive("FileLogDelegate[", AppUtils.toClass(fileLogWriter.options).getName(), "; ", fileLogWriter.logPath, "]");
            case 10:
                return ExceptionLogger.concatThree("LogCatLogDelegate[", AppUtils.toClass(((LogcatWriter) this.i).options).getName(), "]");
            case 11:
                // A null value passes through. A non-Integer value throws ClassCastException.
                return (Integer) ((ObjectHolder) this.i).value;
            case 12:
                return new TaggedAdapter(26, (FieldMap) this.i);
            case 13:
                // Candidates use ever fewer of the key's parts: language, country and locale, then
                // language and country, then language alone, then EMPTY. The LinkedHashSet keeps
                // this order and drops any entry equal to an earlier one.
                LocaleKey[] candidates = new LocaleKey[4];
                LocaleKey localeKey = (LocaleKey) this.i;
                String language = localeKey.language;
                String country = localeKey.country;
                candidates[0] = LocaleKeys.of(language, country, localeKey.locale);
                candidates[1] = DbUtility.createLocaleSource(language, country, null, 4);
                candidates[2] = DbUtility.createLocaleSource(language, null, null, 6);
                candidates[3] = LocaleKeys.EMPTY;
                int capacity = MathUtil.mapCapacity(4);
                LinkedHashSet localeSet = new LinkedHashSet<>(capacity);
                ListUtil.toCollection(candidates, localeSet);
                return localeSet;
            case 14:
                Template template = (Template) this.i;
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                // Numbering counts only enabled groups and starts at 1. So groups that are on,
                // off, on map 1 to the first and 2 to the third.
                int i = 1;
                for (Group group : (java.util.List<Group>) template.groups) {
                    if (group.enabled) {
                        linkedHashMap.put(Integer.valueOf(i), group);
                        i++;
                    }
                }
                return linkedHashMap;
            case 15:
                // Any Exception from the task becomes null, so a null here can mean either a
                // failure or a real null result.
                try {
                    return ((DispatchTask) this.i).call();
                } catch (Exception unused) {
                    return null;
                }
            case 16:
                MessageHandler messageHandler = (MessageHandler) this.i;
                // When bridgeRef.get() returns null, the fixed tag "mbh" is returned instead of a
                // description.
                MessengerConnection messengerConnection = (MessengerConnection) messageHandler.bridgeRef.get();
                if (messengerConnection != null) {
                    String describeLooper = MessengerConnection.describeLooper(messengerConnection);
                    Object obj = messengerConnection.messengerHolder.getValue();
                    // The result joins the looper text, ":b" and the identity hash of the binder,
                    // and assumes the holder's value is a Messenger.
                    String str3 = describeLooper + ":b" + System.identityHashCode(((Messenger) obj).getBinder());
                    if (str3 != null) {
                        return str3;
                    }
                }
                return "mbh";
            case 17:
                ProtocolVersion protocolVersion2 = (ProtocolVersion) this.i;
                // Minor comes first, so minor 2 and major 1 give "2-1".
                return protocolVersion2.minor + "-" + protocolVersion2.major;
            default:
                // Kinds above 17 and below 0 land here. A remaining count of zero reads "none",
                // and any other count reads "depleted".
                return ((DriverStatus) this.i).remainingCount() == 0 ? "none" : "depleted";
        }
    }
}
