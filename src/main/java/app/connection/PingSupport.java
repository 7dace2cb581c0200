/*
 * Default methods that translate between PersistableBundle parameters and app objects for the ping
 * exchange. buildBundle fills a bundle supplied by the caller with nested session, remote device,
 * app, time, host and request sections. parseConfig reads a remote identity back from such
 * parameters, and parseCode reads the operation field as a result code. Implementers supply only
 * getLogger and getTracker, and getClient delegates to getTracker. Both parse methods catch any
 * Throwable, log it when a logger exists and fall back to null or 0.
 */
package app.connection;

import android.content.ComponentName;
import android.os.PersistableBundle;

import app.dispatch.AppSwitchInfo;
import app.dispatch.Capabilities;
import app.dispatch.CapabilityStore;
import app.dispatch.ClientManager;
import app.dispatch.JobRequest;
import app.dispatch.PaymentClient;
import app.dispatch.RemoteIdentity;
import app.dispatch.RequestOptions;
import app.keys.AccountKeys;
import app.keys.AppKeys;
import app.keys.BaseTimer;
import app.keys.DeviceKeys;
import app.keys.HashedKey;
import app.keys.MediaKeys;
import app.keys.RootKeyRegistry;
import app.keys.ShortLimits;
import app.payment.AppIdentifier;
import app.payment.Environment2;
import app.data.Version;
import app.info.AppDescriptor;
import app.info.Platform;
import app.resolver.ActivityResolver;
import app.db.CommonUtils;
import app.report2.CashRegisterReportUtils;
import app.tls.AbstractConverter;
import app.util.Enums;
import app.VersionNumber;
import app.ServiceDescriptor;
import app.ProtocolVersion;
import logger.Logger2;
import logging.LogRecord2;
import base.LazyValue;
import support.types.ObjectUtils;
import text.util.StringUtils;

import java.util.Arrays;
import java.util.Locale;

public interface PingSupport {
    default RemoteIdentity parseConfig(PersistableBundle parms, VersionNumber vn, String id, AppIdentifier target) {
        RemoteIdentity info = null;
        AppIdentifier newTarget = null;

        Logger2 log = getLogger();
        // A null or empty bundle returns null without logging.
        if (parms != null && !parms.isEmpty()) {
            try {
                // A ClassCastException from a wrongly typed value, or any failure inside
                // requireValue, lands in the catch, and the whole parse then returns null.
                int major = ((Number) AbstractConverter.requireValue(parms, AccountKeys.IntKeyC, vn)).intValue();
                int minor = ((Number) AbstractConverter.requireValue(parms, AccountKeys.IntKeyD, vn)).intValue();
                String versionName = (String) AbstractConverter.requireValue(parms, AccountKeys.PlainKeyE, vn);
                HashedKey codeKey = AccountKeys.IntKeyF;
                int code = ((Number) AbstractConverter.requireValue(parms, codeKey, vn)).intValue();
                Version appVersion = new Version(major, minor, code, versionName);

                // The environment name is optional and matched case-insensitively against
                // PRODUCTION, SANDBOX and ANY; any other name is ignored. A new target is made
                // only when the parsed environment differs from the target's, so target must be
                // non-null when a known name is present.
                String envName = (String) AbstractConverter.getValueFor(parms, AccountKeys.PlainKeyP);
                if (envName != null) {
                    Environment2 env = null;
                    if ("PRODUCTION".equalsIgnoreCase(envName)) {
                        env = Environment2.PRODUCTION;
                    } else if ("SANDBOX".equalsIgnoreCase(envName)) {
                        env = Environment2.SANDBOX;
                    } else if ("ANY".equalsIgnoreCase(envName)) {
                        env = Environment2.ANY;
                    }

                    if (env != null && env != target.environment) {
                        newTarget = new AppIdentifier(target.name, env, target.variant);
                    }
                }

                boolean mismatch = false;
                if (newTarget != null) {
                    // Enum compareTo follows declaration order, so mismatch means the new
                    // environment is declared after the old one. It only selects log level 4 over
                    // 6 and the status text.
                    mismatch = newTarget.environment.compareTo(target.environment) > 0;
                    int level = mismatch ? 4 : 6;

                    Logger2 checker = getLogger();
                    if (checker != null && checker.isLoggable(level)) {
                        String message = "Actual target for connected Tillwise app %s: %s -> %s";
                        String status = mismatch ? "resolved" : "mismatch, integrator uses incorrect target (app)";
                        LogRecord2 lr = checker.createRecord(message, status, target, newTarget);
                        if (lr != null) {
                            checker.endSpan(checker.getTag(), level, lr);
                        } else if (lr != null) {
                            checker.logObject(level, lr, checker.getTag());
                        }
                    }
                }

                Long created = (Long) AbstractConverter.getValueFor(parms, AccountKeys.LongKeyO);
                String name = (String) AbstractConverter.getValueFor(parms, AccountKeys.PlainKeyN);
                String reference = (String) AbstractConverter.requireValue(parms, AccountKeys.PlainKeyA, vn);
                String displayName = (String) AbstractConverter.requireValue(parms, AccountKeys.PlainKeyB, vn);
                // versionCode reads the same IntKeyF entry as code above.
                int versionCode = ((Number) AbstractConverter.requireValue(parms, codeKey, vn)).intValue();
                String primary = (String) AbstractConverter.requireValue(parms, AccountKeys.PlainKeyH, vn);
                String secondary = (String) AbstractConverter.requireValue(parms, AccountKeys.PlainKeyI, vn);
                String accountName = (String) AbstractConverter.getValueFor(parms, AccountKeys.PlainKeyG);

                // The identity carries newTarget when the environment changed, and otherwise the
                // caller's target.
                info = new RemoteIdentity(
                    appVersion,
                    name,
                    reference,
                    displayName,
                    versionCode,
                    created,
                    id,
                    accountName,
                    primary,
                    secondary,
                    newTarget != null ? newTarget : target);
            } catch (Throwable ex) {
                if (log != null) {
                    log.logError(ex, "", parms, ex);
                }
            }
        }

        return info;
    }

    /**
     * Writes into the given bundle and returns it. Each section goes under its RootKeyRegistry
     * key, and the session and remote sections are null when their sources are missing.
     */
    default PersistableBundle buildBundle(String intent, ServiceDescriptor connection, JobRequest session, RequestOptions options, int reason, PersistableBundle bundle, VersionNumber vn) {
        ClientManager tracker = getTracker().getManager();

        PersistableBundle negParms = null;
        // The session section exists only with a non-null intent. It holds the id and a message
        // built from the tracker's session state.
        if (intent != null) {
            negParms = new PersistableBundle();
            AbstractConverter.putValue(negParms, BaseTimer.ID, intent);
            AbstractConverter.putValue(negParms, BaseTimer.INFO, getTracker().getSession().getState().buildMessage());
        }
        AbstractConverter.putValue(bundle, RootKeyRegistry.SESSION, negParms);

        PersistableBundle remoteParms = null;
        AppSwitchInfo remoteInfo = tracker.getDeviceInfo();
        if (remoteInfo != null) {
            remoteParms = new PersistableBundle();

            // The SDK version string is passed through StringUtils.pad with "*" unless the device
            // reports a preview SDK.
            String str = String.valueOf(remoteInfo.sdkVersion);
            if (!remoteInfo.isPreviewSdk) {
                str = StringUtils.pad(str, "*");
            }

            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyJ, str);
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyG, remoteInfo.getTitle());
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyH, remoteInfo.getCategory());
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyI, remoteInfo.getCause());

            AbstractConverter.putValue(remoteParms, AccountKeys.IntKeyK, remoteInfo.targetSdkVersion);
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyH, remoteInfo.getCategory());
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyI, remoteInfo.getCause());
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyL, (String) remoteInfo.lazyConfig.getValue());
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyM, (String) ((LazyValue) remoteInfo.lazyMeta).getValue());
            AbstractConverter.putValue(remoteParms, AccountKeys.LongKeyO, remoteInfo.getTimestamp());
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyA, remoteInfo.sdkName);
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyB, remoteInfo.getResource());
            AbstractConverter.putValue(remoteParms, AccountKeys.IntKeyC, remoteInfo.getOrderConfig().major);
            AbstractConverter.putValue(remoteParms, AccountKeys.IntKeyD, remoteInfo.getOrderConfig().minor);
            AbstractConverter.putValue(remoteParms, AccountKeys.PlainKeyE, remoteInfo.getOrderConfig().tag);
            AbstractConverter.putValue(remoteParms, AccountKeys.IntKeyF, remoteInfo.getOrderConfig().build);
        }
        AbstractConverter.putValue(bundle, RootKeyRegistry.REMOTE, remoteParms);

        AppDescriptor app = tracker.appDescriptor;
        PersistableBundle appParms = new PersistableBundle();
        String appId = app.id;
        String appName = app.name;
        int[] source = tracker.appDescriptor.codes;
        // The codes are copied so the bundle does not share the descriptor's array.
        int[] codes = Arrays.copyOf(source, source.length);
        Platform platform = app.platform;
        Object lock = ClientConnector.lock;
        Capabilities capabilities = CapabilityStore.current();
        Environment2 environment;
        // The environment comes from the current capabilities' policy. It falls back to the app
        // descriptor's environment when there are no capabilities or no policy.
        if (capabilities == null || (environment = capabilities.getPolicy()) == null) {
            environment = app.environment;
        }
        String details = app.details;
        AbstractConverter.putValue(appParms, AppKeys.ID, appId);
        AbstractConverter.putValue(appParms, AppKeys.NAME, appName);
        AbstractConverter.putValue(appParms, AppKeys.CODES, codes);
        AbstractConverter.putValue(appParms, AppKeys.PLATFORM, Enums.nameOf(platform) + ":" + platform.level);
        AbstractConverter.putValue(appParms, AppKeys.ENVIRONMENT, environment.toString());
        AbstractConverter.putValue(appParms, AppKeys.DETAILS, details);
        AbstractConverter.putValue(bundle, RootKeyRegistry.APP, appParms);

        final Boolean keyValue;
        ComponentName key = null;
        if (options == null) {
            keyValue = false;
        } else {
            // enabled is read under the options' monitor.
            synchronized (options) {
                keyValue = options.enabled;
            }
        }

        // A component is taken only when options exist and enabled is not TRUE, that is, false or
        // null.
        if (options != null && !ObjectUtils.areEqual(keyValue, Boolean.TRUE)) {
            key = options.getComponent();
        }

        // The component is kept only if the resolver reports its activity as exported. Any
        // exception from the lookup counts as not exported, and the host section then gets a null
        // class name, package name and action.
        if (key != null) {
            boolean exported = false;
            ActivityResolver resolver = (ActivityResolver) tracker.lazyName.getValue();

            try {
                exported = resolver.getActivityInfo(key).exported;
            } catch (Exception e) {
                // skip
            }

            if (!exported) {
                key = null;
            }
        }
        
        PersistableBundle appInfo = new PersistableBundle();
        // The TIME section holds the wall-clock time in milliseconds at which the bundle is built.
        AbstractConverter.putValue(appInfo, MediaKeys.TIMESTAMP, System.currentTimeMillis());
        AbstractConverter.putValue(bundle, RootKeyRegistry.TIME, appInfo);

        PersistableBundle host = new PersistableBundle();
        AbstractConverter.putValue(host, DeviceKeys.DEVICE, tracker.getDeviceInfo().getDeviceId());
        AbstractConverter.putValue(host, DeviceKeys.CLASS_NAME, key != null ? key.getClassName() : null);
        AbstractConverter.putValue(host, DeviceKeys.PACKAGE_NAME, key != null ? key.getPackageName() : null);
        // The action is written only when an exported component was kept.
        AbstractConverter.putValue(host, DeviceKeys.ACTION, key == null ? null : (options == null ? null : options.getAction()));
        AbstractConverter.putValue(bundle, RootKeyRegistry.HOST, host);

        PersistableBundle serviceParms = new PersistableBundle();
        if (connection != null) {
            AbstractConverter.putValue(serviceParms, MediaKeys.KEY, connection.key);

            ProtocolVersion protocol = connection.version;
            AbstractConverter.putValue(serviceParms, MediaKeys.PROTOCOL, protocol == null ? null : CashRegisterReportUtils.combineBytes(protocol));

            AbstractConverter.putValue(serviceParms, MediaKeys.DESCRIPTION, connection.getDescription());
            AbstractConverter.putValue(serviceParms, MediaKeys.ADDRESS, connection.address);
            AbstractConverter.putValue(serviceParms, MediaKeys.TIMESTAMP, connection.timestamp);
            AbstractConverter.putValue(serviceParms, MediaKeys.DELIVERY, CashRegisterReportUtils.toPersistableBundle(connection.delivery));
            AbstractConverter.putValue(serviceParms, MediaKeys.EXPIRY, connection.expiry);
            AbstractConverter.putValue(serviceParms, MediaKeys.PRIORITY, connection.priority);
        }
        AbstractConverter.putValue(serviceParms, MediaKeys.PRIORITY, session == null ? null : session.priority);

        String operation = "";
        // reason must be 1 to 4. Any other value throws NullPointerException before the request
        // section is attached. PingRequestBuilder passes only 1, 2 or 3.
        switch (reason) {
        case 1:
            operation = "";
            break;
        case 2:
            operation = "";
            break;
        case 3:
            operation = "";
            break;
        case 4:
            operation = "";
            break;
        default:
            throw new NullPointerException();
        }
        AbstractConverter.putValue(serviceParms, MediaKeys.OPERATION, operation);

        String language;
        Locale locale;
        // The locale becomes a BCP 47 tag; for example, Locale.US gives "en-US".
        if (options != null && (locale = options.getLocale()) != null) {
            language = locale.toLanguageTag();
        } else {
            language = null;
        }
        AbstractConverter.putValue(serviceParms, MediaKeys.LANGUAGE, language);

        boolean flag;
        Boolean optionFlag;
        // A missing options object or a null flag both give false.
        if (options != null && (optionFlag = options.getFlag()) != null) {
            flag = optionFlag;
        } else {
            flag = false;
        }
        AbstractConverter.putValue(serviceParms, MediaKeys.FLAG, flag);

        boolean fallback = false;
        Object stateLock = ClientConnector.lock;
        Capabilities current = CapabilityStore.current();
        // STALE is true when there are no capabilities, their cached state is not ready, they are
        // not strict, or they were created more than 900000 ms ago; otherwise it is false. For
        // example, ready, strict capabilities created 10 minutes ago give false, and the same ones
        // created 16 minutes ago give true.
        AbstractConverter.putValue(serviceParms, MediaKeys.STALE,
                current == null || !current.getCachedState().ready || !current.strict || System.currentTimeMillis() - current.createdAt > 900000L ? true : fallback);

        AbstractConverter.putValue(serviceParms, MediaKeys.TIMEOUT, options == null ? null : options.getTimeout());

		AbstractConverter.putValue(bundle, RootKeyRegistry.REQUEST, serviceParms);
        return bundle;
    }

    /**
     * Returns 0 for a null or empty bundle, a missing operation, or any exception while reading or
     * parsing. Otherwise it returns whatever CommonUtils.parseResult gives for the operation
     * string.
     */
    default int parseCode(PersistableBundle parms) {
        Logger2 log = getLogger();
        String op = null;

        if (parms != null && !parms.isEmpty()) {
            try {
                op = (String) AbstractConverter.getValueFor(parms, MediaKeys.OPERATION);

                if (op != null) {
                    return CommonUtils.parseResult(op);
                }
            } catch (Throwable ex) {
                if (log != null) {
                    log.logError(ex, "", parms, ex);
                }
            }
        }
        return 0;
    }

    Logger2 getLogger();

    PaymentClient getTracker();

    default PaymentClient getClient() {
        return getTracker();
    }
}
