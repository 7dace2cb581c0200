/*
 * Validates one request's arguments and holds its routing state for an owner handler. validate
 * first runs checkPrivileges when the argument's LogConfig carries a filter. It then applies
 * version, protocol and type checks chosen by that spec, returning a code paired with a message,
 * or EMPTY_RESULT on acceptance. resolveRoute fixes the protocol route once per validator, and
 * takeResult consumes per-route entries from the validator's own pending map. The constructor
 * creates two lazily built PrivilegeCheck values, granted and deferred, and toString reads
 * granted.
 */
package app.dispatch;

import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.VersionNumber;
import app.connection.CachedValue;
import app.connection.ClientConnection;
import app.connection.ServiceCache;
import app.data.Version;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.ErrorHandler;
import app.payment.TransactionType;
import app.payment.ValidationLevel;
import app.receipt.layout.CodeName;
import app.receipt.layout.Money2;
import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;
import util.pair.Pair;
import control.AppController;
import logging.ExceptionLogger;
import logging.LogRecord2;
import logger.Logger2;
import support.collections.Collections2;
import support.types.ObjectUtils;
import text.TextUtils2;
import text.search.Patterns;

import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public final class RequestValidator {
    /**
     * Handler the validator works for; it appears in log messages and in toString, and the aliases
     * and target below refer to the same object.
     */
    public final ErrorHandler owner;
    // The owner under the names its readers use: the handler and the action of the request.
    public final ErrorHandler handler;
    public final ErrorHandler action;
    /** The owner as a payment target, or null when it is none. */
    public final app.payment.PaymentTarget target;
    /**
     * Definition that supplies the pending entries, the initial route, the protocol choices and
     * the chained flag.
     */
    public final RequestDefinition config;
    /**
     * Maps a route to a Boolean or a LogConfig; takeResult deletes an entry once it concludes
     * TRUE.
     */
    public final LinkedHashMap pending;
    /**
     * Starts as the definition's metadata and, when that is null, is set by the first resolveRoute
     * call; toString uses it to choose the owner@route form.
     */
    public ProtocolVersion route;
    /**
     * Holds the three constructor arguments followed by three empty slots.
     */
    public final Object[] args;
    /**
     * Lazy value built from PrivilegeCheck index 0; toString casts its value to FilterExpression
     * and reads its size.
     */
    public final Object granted;
    public final Object deferred;

    /**
     * Bit value 4 in mask drops arg: mask 5 gives 5 & 4 = 4, so null is passed, while mask 3 keeps
     * arg. The other two argument slots are always null.
     */
    public RequestValidator(ErrorHandler owner, RequestDefinition config, Object arg, int mask) {
        this(owner, config, (mask & 4) != 0 ? null : arg, null, null);
    }

    /**
     * Returns a Pair of a numeric code and a message or object. A null spec means no argument is
     * expected, so any non-null arg fails with 1001. flags equal to 1 skips the version and
     * protocol checks. flags equal to 2 with a non-FULL level enables the unsupported-parameter
     * log at the end.
     */
    public final Pair validate(Logger2 logger, Object arg, LogConfig spec, int flags, ValidationLevel level, Capabilities caps) {
        FilterExpression filter;
        Object resolved = arg;
        // The privilege check runs before all others, but only with a spec filter and a non-null
        // arg, so a denial from here always carries sub-code 112.
        if (spec != null && (filter = spec.filter) != null && arg != null) {
            ActionResult denial = checkPrivileges(logger, caps, filter, flags, arg);
            if (denial != null) {
                return new Pair(denial.getSubCode(), denial);
            }
        }

        // The checks stop at the first failure; EMPTY_RESULT marks an accepted value.
        Pair result1;
        checks:
        {
            if (spec == null) {
                if (arg != null) {
                    result1 = new Pair(Integer.valueOf(1001), "!" + arg);
                } else {
                    result1 = ClassUtils.EMPTY_RESULT;
                }
                break checks;
            }
            VersionNumber protocol = spec.extra;
            Version version = spec.marker;
            Integer maxLen = spec.maxLevel;

            // A null argument is accepted only when spec.verbose is set; otherwise the result is
            // 1000 with "!null".
            if (arg == null) {
                if (spec.verbose) {
                    result1 = ClassUtils.EMPTY_RESULT;
                } else {
                    result1 = new Pair(Integer.valueOf(1000), "!null");
                }
                break checks;
            }
            // An ActionResult argument is reported with its own sub-code, and a Throwable as 950,
            // before any version or type check.
            if (arg instanceof ActionResult) {
                result1 = new Pair(((ActionResult) arg).getSubCode(), arg);
                break checks;
            }
            if (arg instanceof Throwable) {
                result1 = new Pair(Integer.valueOf(950), arg);
                break checks;
            }
            // The session version and the peer protocol are enforced only at FULL level, with caps
            // present and flags other than 1. Both use code 152, with a message naming which one
            // was too old; for example, a session at version 3 against a required 4 fails here
            // before any type check.
            if (flags != 1 && caps != null) {
                Version sessionVersion = caps.session.version;
                if (level == ValidationLevel.FULL && version != null && sessionVersion.compareVersion(version) < 0) {
                    result1 = new Pair(Integer.valueOf(152),
                            "!version: " + sessionVersion + " < " + version + ": " + arg);
                    break checks;
                }
            }
            if (flags != 1 && caps != null) {
                VersionNumber po = caps.versionNumber;
                if (level == ValidationLevel.FULL && protocol != null && po.compareVersion(protocol) < 0) {
                    result1 = new Pair(Integer.valueOf(152),
                            "!protocol: " + po + " < " + protocol + ": " + arg);
                    break checks;
                }
            }
            // A ServiceDescriptor argument needs spec.optional and is rejected before the
            // count-based type checks.
            if (arg instanceof ServiceDescriptor && !spec.optional) {
                result1 = new Pair(Integer.valueOf(1010), "!chunkable: " + arg);
                break checks;
            }
            // spec.count selects the type check. 1 accepts any non-blank CharSequence. 2 and 3
            // require non-blank Strings with no match of NON_ALPHANUMERIC or NON_URL_SAFE
            // respectively. 4 does a service lookup and 5 expects a UUID. Any other count checks
            // Money2 or CodeName.
            switch (spec.count) {
                case 2: {
                    if (!(arg instanceof String)) {
                        result1 = new Pair(Integer.valueOf(1040), "!".concat(arg.getClass().getSimpleName()));
                        break;
                    }
                    CharSequence text = (CharSequence) arg;
                    if (TextUtils2.isBlank(text)) {
                        result1 = new Pair(Integer.valueOf(1000), "!empty");
                        break;
                    }
                    Patterns pats = ClassUtils.NON_ALPHANUMERIC;
                    Pattern p2 = pats.pattern;
                    if (p2.matcher(text).find()) {
                        result1 = new Pair(Integer.valueOf(1041), "!" + arg + ": " + p2.pattern());
                        break;
                    }
                    // maxLen is an inclusive limit, measured on the String's length.
                    if (maxLen != null) {
                        int l2 = ((String) arg).length();
                        if (l2 > maxLen.intValue()) {
                            result1 = new Pair(Integer.valueOf(1042), "!" + arg + ": " + l2 + " > " + maxLen);
                            break;
                        }
                    }
                    result1 = ClassUtils.EMPTY_RESULT;
                    break;
                }
                case 3: {
                    if (!(arg instanceof String)) {
                        result1 = new Pair(Integer.valueOf(1043), "!".concat(arg.getClass().getSimpleName()));
                        break;
                    }
                    CharSequence text = (CharSequence) arg;
                    if (TextUtils2.isBlank(text)) {
                        result1 = new Pair(Integer.valueOf(1000), "!empty");
                        break;
                    }
                    Patterns pf = ClassUtils.NON_URL_SAFE;
                    Pattern p3 = pf.pattern;
                    if (p3.matcher(text).find()) {
                        result1 = new Pair(Integer.valueOf(1044), "!" + arg + ": " + p3.pattern());
                        break;
                    }
                    if (maxLen != null) {
                        int l = ((String) arg).length();
                        if (l > maxLen.intValue()) {
                            result1 = new Pair(Integer.valueOf(1045), "!" + arg + ": " + l + " > " + maxLen);
                            break;
                        }
                    }
                    result1 = ClassUtils.EMPTY_RESULT;
                    break;
                }
                case 1: {
                    if (!(arg instanceof CharSequence)) {
                        result1 = new Pair(Integer.valueOf(1046), "!".concat(arg.getClass().getSimpleName()));
                        break;
                    }
                    CharSequence text = (CharSequence) arg;
                    if (TextUtils2.isBlank(text)) {
                        result1 = new Pair(Integer.valueOf(1000), "!empty");
                        break;
                    }
                    // Example: maxLen 8 and "ABCDEFGHIJ" give length 10 > 8, so the result is 1047
                    // with "!ABCDEFGHIJ: 10 > 8".
                    if (maxLen != null) {
                        int len = text.length();
                        if (len > maxLen.intValue()) {
                            result1 = new Pair(Integer.valueOf(1047), "!" + arg + ": " + len + " > " + maxLen);
                            break;
                        }
                    }
                    result1 = ClassUtils.EMPTY_RESULT;
                    break;
                }
                case 4: {
                    // resolved starts as arg, so a CachedValue argument skips the lookup and ends
                    // in 1008. Other arguments are looked up by their single implemented interface
                    // and their toString. A class with no interface or several, or a lookup that
                    // throws, yields null and code 1009. A lookup result that is itself a
                    // CachedValue also gives 1008; any other result is accepted.
                    if (!(arg instanceof CachedValue)) {
                        Class[] ifaces = arg.getClass().getInterfaces();
                        if (ifaces.length == 1) {
                            try {
                                resolved = ServiceCache.INSTANCE.lookupService(ifaces[0], arg.toString());
                            } catch (Throwable t) {
                                resolved = null;
                            }
                        } else {
                            resolved = null;
                        }
                    }
                    if (resolved == null) {
                        result1 = new Pair(Integer.valueOf(1009), "!type: " + arg);
                    } else if (resolved instanceof CachedValue) {
                        result1 = new Pair(Integer.valueOf(1008), "!unknown: " + arg);
                    } else {
                        result1 = ClassUtils.EMPTY_RESULT;
                    }
                    break;
                }
                case 5: {
                    // A non-UUID value is accepted when its toString parses as a UUID; a parse
                    // exception gives 1050.
                    if (arg instanceof UUID) {
                        result1 = ClassUtils.EMPTY_RESULT;
                        break;
                    }
                    try {
                        UUID.fromString(arg.toString());
                        result1 = ClassUtils.EMPTY_RESULT;
                    } catch (Exception e) {
                        result1 = new Pair(Integer.valueOf(1050), "!UUID: " + arg);
                    }
                    break;
                }
                default: {
                    result1 = ClassUtils.EMPTY_RESULT;
                    // A negative amount fails with 1013 whether or not caps is given. Otherwise,
                    // with caps, the currency must be in caps.required or the result is 1020. A
                    // Money2 never reaches the CodeName check, and values of other types pass.
                    if (arg instanceof Money2) {
                        Money2 m2 = (Money2) arg;
                        Currency cur = m2.currency;
                        if (m2.amount < 0L) {
                            result1 = new Pair(Integer.valueOf(1013), arg + " < 0 " + cur);
                        } else if (caps != null) {
                            Set allowed = caps.required;
                            if (!allowed.contains(cur)) {
                                result1 = new Pair(Integer.valueOf(1020), arg + " != " + allowed);
                            }
                        }
                        break;
                    }
                    // With caps, CodeName.UNKNOWN is always valid, and any other value must share
                    // its code with an entry of caps.enabled, else 1030. Without caps, only a
                    // negative code fails, with 1030 and a null message.
                    if (arg instanceof CodeName) {
                        if (caps != null) {
                            Iterable allowed = caps.enabled;
                            boolean valid = false;
                            if (!arg.equals(CodeName.UNKNOWN)) {
                                Iterator it = allowed.iterator();
                                while (it.hasNext()) {
                                    Object item = it.next();
                                    CodeName cn = (CodeName) item;
                                    if (cn.code == ((CodeName) arg).code) {
                                        valid = true;
                                        break;
                                    }
                                }
                            } else {
                                valid = true;
                            }
                            if (!valid) {
                                result1 = new Pair(Integer.valueOf(1030), arg + " != " + allowed);
                            }
                        } else if (((CodeName) arg).code < 0) {
                            result1 = new Pair(Integer.valueOf(1030), null);
                        }
                    }
                    break;
                }
            }
        }

        // An accepted parameter that the peer does not support is only logged.
        if (ObjectUtils.areEqual(result1, ClassUtils.EMPTY_RESULT) && spec != null) {
            VersionNumber protocol2 = spec.extra;
            Version version2 = spec.marker;
            // Runs only when the level is not FULL, flags is 2 and caps is present. The session
            // version is compared before the protocol, so at most one mismatch is logged, at
            // priority 5.
            if (level != ValidationLevel.FULL && flags == 2 && caps != null) {
                VersionNumber protocolVer = caps.versionNumber;
                RemoteIdentity session = caps.session;
                String msg;
                if (version2 != null && session.version.compareVersion(version2) < 0) {
                    msg = "!version: " + session.version + " < " + version2;
                } else if (protocol2 != null && protocolVer.compareVersion(protocol2) < 0) {
                    msg = "!protocol: " + protocolVer + " < " + protocol2;
                } else {
                    msg = null;
                }
                if (logger != null && msg != null && logger.isEnabled(5)) {
                    LogRecord2 delta = logger.beginEntry("Unsupported action parameter: [%s] %s: %s -> %s",
                            spec.level, msg, arg, this.owner);
                    if (delta != null) {
                        logger.writeEntry(logger.getTag(), 5, delta);
                    } else if (delta != null) {
                        logger.logObject(5, delta, logger.getTag());
                    }
                }
            }
        }
        return result1;
    }

    /**
     * Returns null when allowed and an ActionResult with code 300 when not. Null caps, or caps
     * with flag 1, always allow. Without a filter the definition's chained flag decides; with a
     * filter, filter.matches(caps) decides. On denial, logAt is called on the logger directly, so
     * it must be non-null.
     */
    public final ActionResult checkPrivileges(Logger2 logger, Capabilities caps, FilterExpression filter, int flags, Object obj) {
        String msg1;
        Object details = filter;
        if (obj == null) {
            msg1 = "";
        } else {
            msg1 = " argument ";
        }
        RequestDefinition config = this.config;
        String p = "";

        int code3 = 0;
        Integer errCode;
        if (caps != null && !caps.hasFlag(1)) {
            if (filter == null) {
                if (config.chained) {
                    errCode = null;
                } else {
                    errCode = 300;
                }
            } else {
                LinkedHashSet set = new LinkedHashSet();
                DbUtility.collectLeaves(filter, set);
                TreeSet sorted = new TreeSet();

                Collections2.copyInto(set, sorted);
                if (!sorted.isEmpty()) {
                    Iterator it = sorted.iterator();
                    while (it.hasNext()) {
                        Object o = it.next();
                        TransactionType t = (TransactionType) o;
                        t.getClass();
                    }
                }
                if (filter.matches(caps)) {
                    errCode = null;
                } else {
                    errCode = 300;
                }
            }
        } else {
            errCode = null;
        }

        // A denial needs non-null caps, so allowed is the caps privilege set. Example: no filter
        // and obj "42" give "!privilege: 42 != [...]" with sub-code 110. A filter with a null obj
        // gives 111, and a filter with an object gives 112. The result also receives flags + 70.
        if (errCode != null) {
            if (filter == null) {
                details = "privilege";
            }
            if (obj != null) {
                p = ": " + obj;
            }
            Set allowed = caps != null ? caps.privileges : null;
            String errDetail = "!" + details + p + " != " + allowed;

            logger.logAt(6, "Insufficient %sprivileges for %s: %s", new Object[]{msg1, this, errDetail});
            if (filter == null) {
                code3 = 110;
            } else if (obj == null) {
                code3 = 111;
            } else {
                code3 = 112;
            }

            return new ActionResult(null, null, errCode.intValue(), Integer.valueOf(code3), flags + 70,
                    null, errDetail, null, 3471);
        }

        return null;
    }

    /**
     * Returns FALSE when the route has no pending entry. A Boolean entry yields TRUE. A LogConfig
     * entry is returned itself after its policy is called with request and arg. When the stored
     * Boolean or the policy's answer is TRUE, the entry is removed, so a later call for the same
     * route returns FALSE. A FALSE or null answer keeps the entry.
     */
    public final Object takeResult(JobRequest request, ProtocolVersion route, Object arg) {
        LinkedHashMap map = this.pending;
        Object value = map.get(route);
        Object result = null;
        Object outcome = value;
        if (value == null) {
            return Boolean.FALSE;
        }

        Patterns pf = ClassUtils.NON_ALPHANUMERIC;

        Boolean conclusive = null;
        if (outcome instanceof Boolean) {
            Boolean res = (Boolean) outcome;
            conclusive = res;
        } else if (outcome instanceof LogConfig) {
            jb.p_2 policy = ((LogConfig) outcome).policy;
            Boolean val = (Boolean) policy.d(request, arg);
            conclusive = val;
        }

        if (ObjectUtils.areEqual(conclusive, Boolean.TRUE)) {
            map.remove(route);
        }

        if (outcome instanceof LogConfig) {
            result = outcome;
        } else {
            result = Boolean.TRUE;
        }

        return result;
    }

    /**
     * Returns the stored route when one is set. Otherwise it takes the definition spec's modern
     * protocol when the negotiated version is at least CashboxUtils.level8, and the legacy one
     * when it is lower, then stores and returns it. The negotiated version therefore matters only
     * on the first call. A missing spec or protocol throws IllegalStateException after
     * ErrorUtils.attachStackTrace is applied with the current client.
     */
    public final ProtocolVersion resolveRoute(ClientConnection connection) {
        VersionNumber version = connection.capabilities.negotiatedVersion;
        ProtocolVersion desc = this.route;
        if (desc == null) {
            AppController app = this.config.spec;
            if (app != null) {
                desc = (ProtocolVersion) (version.compareVersion(CashboxUtils.level8) >= 0
                        ? app.modernProtocol
                        : app.legacyProtocol);
            } else {
                desc = null;
            }
            if (desc == null) {
                PaymentClient client = ByteList.current;
                IllegalStateException error = new IllegalStateException("!message id", null);
                ErrorUtils.attachStackTrace(error, client);
                throw error;
            }
        }

        ProtocolVersion routeResult = this.route;
        if (routeResult == null) {
            this.route = desc;
            return desc;
        }
        if (!routeResult.equals(desc)) {
            ActionResult rec = new ActionResult(null, null, 310, Integer.valueOf(127),
                    0, null, desc + " != " + routeResult + ": " + version + " - " + this, null, 3535);
            rec.throwJob();
            throw null;
        }

        return desc;
    }

    /**
     * True when the definition is chained. That lets checkPrivileges pass without a filter and
     * makes toString skip the granted-size test.
     */
    public final boolean isStrict() {
        return this.config.chained;
    }

    /**
     * Prints owner@route unless the owner is a BaseEntry or there is no route. The text
     * is wrapped in angle brackets when there is no route, or when an unchained definition's
     * granted filter has size zero. That test evaluates the granted value.
     */
    @Override
    public final String toString() {
        String inner;
        ProtocolVersion currentRoute = this.route;
        ErrorHandler owner2 = this.owner;
        if (!(owner2 instanceof BaseEntry) && currentRoute != null) {
            inner = owner2 + "@" + currentRoute;
        } else {
            inner = String.valueOf(owner2);
        }
        RequestDefinition definition = this.config;
        boolean extended = true;
        if (!ObjectUtils.areEqual(currentRoute, null)) {
            LazyValue expr = (LazyValue) this.granted;
            if (!(definition.chained)) {
                if (((FilterExpression) expr.getValue()).getSize() <= 0) {
                    extended = false;
                }
            }
        } else {
            extended = false;
        }

        if (extended) {
            return inner;
        }
        return ExceptionLogger.concat("<", inner, ">");
    }

    /**
     * Copies the definition's lazily held pending map into a new LinkedHashMap, so removals by
     * takeResult stay local to this validator. The route starts as the definition's metadata. The
     * granted and deferred values are built with PrivilegeCheck indexes 0 and 1 under
     * LazyMode.NONE.
     */
    public RequestValidator(ErrorHandler owner, RequestDefinition config, Object arg1, Object arg2, Object arg3) {
        this.owner = owner;
        this.handler = owner;
        this.action = owner;
        this.target = owner instanceof app.payment.PaymentTarget ? (app.payment.PaymentTarget) owner : null;
        this.config = config;
        this.pending = new LinkedHashMap<>((Map) config.lazySpec.getValue());
        this.route = config.metadata;
        this.args = new Object[]{arg1, arg2, arg3, null, null, null};
        PrivilegeCheck grantedInit = new PrivilegeCheck(this, 0);
        LazyMode mode = LazyMode.NONE;
        this.granted = AppUtils.createLazyByMode(mode, grantedInit);
        this.deferred = AppUtils.createLazyByMode(mode, new PrivilegeCheck(this, 1));
    }
}
