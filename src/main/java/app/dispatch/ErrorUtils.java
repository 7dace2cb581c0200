/*
 * Static helpers that inspect error values of several shapes: ActionResult records,
 * ResultException wrappers, RequestException, MessengerException, other throwables and
 * WrappedError. Several of them walk a chain, going from a ResultException to its detail, from an
 * ActionResult to the error it hands out, from a throwable to its cause and from a WrappedError to
 * its cause. hasCode and isGone stop when a link refers back to itself. The answers cover where an
 * error came from, whether it carries a given code, whether it means gone, and how a retry flag is
 * folded into a request id. One helper also adds a synthetic app-switch frame to a stack trace.
 */
package app.dispatch;

import app.InvalidMessageException;
import app.MessengerException;
import app.RequestException;
import app.database.DBManager;
import app.helper.CashboxUtils;
import app.payment.Location;
import app.payment.ResultException;
import app.payment.WrappedError;
import app.report.CommonHelper;
import app.startup2.AppStartup;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import support.types.ObjectUtils;

/**
 * Every member is static and the class is abstract, so it is used without instances.
 */
public abstract class ErrorUtils {
    // package prefixes passed to DBManager.filterStackTrace
    public static final String[] ANDROID_PACKAGES = new String[]{"androidx", "android.net", "android.os", "android.app", "android", "com.android", "kotlin.coroutines", "kotlinx.coroutines", "java.lang.reflect"};

    /**
     * For a ActionResult with resolveLocal set, the origin of AppStartup.findOriginalCause is
     * preferred, and the record's own origin is used when that is null. A ResultException recurses
     * into its detail. InvalidMessageException maps to REMOTE, and every other value, null
     * included, maps to LOCAL.
     */
    public static final Location originOf(Object obj, boolean resolveLocal) {
        if (obj instanceof ActionResult) {
             ActionResult r = (ActionResult)obj;

             // With resolveLocal set, the original cause's origin wins when both the cause and its
             // origin exist. For example, a record whose original cause reports REMOTE yields
             // REMOTE even if its own origin is LOCAL.
             if (resolveLocal) {
                 ActionResult original = AppStartup.findOriginalCause(r);

                 if (original != null) {
                     Location origin = original.getOrigin();

                     if (origin != null) {
                         return origin;
                     }
                 }

                 return r.getOrigin();
             }

             return r.getOrigin();
        } else {
             if (obj instanceof ResultException) {
                 ResultException resultException = (ResultException)obj;

                 return originOf(resultException.detail, resolveLocal);
             } else {
                 // A RequestException or MessengerException maps to REMOTE when retryable and to
                 // LOCAL otherwise.
                 if (obj instanceof RequestException) {
                     RequestException resultException = (RequestException)obj;

                     return resultException.retryable ? Location.REMOTE : Location.LOCAL;
                 } else {
                     if (obj instanceof MessengerException) {
                         MessengerException resultException = (MessengerException)obj;

                         return resultException.retryable ? Location.REMOTE : Location.LOCAL;
                     } else {
                         return obj instanceof InvalidMessageException ? Location.REMOTE : Location.LOCAL;
                     }
                 }
             }
        }
    }

    /**
     * Only a ActionResult or a ResultException's detail is converted; anything else yields null.
     */
    public static final ActionResult asErrorOrNull(Object obj) {
        if (obj instanceof ActionResult) {
             return CommonHelper.toResult(obj, null, null);
        } else {
             return obj instanceof ResultException ? CommonHelper.toResult(((ResultException)obj).detail, null, null) : null;
        }
    }

    public static final boolean hasAnyCode(Object obj, int code, int... others) {
        if (!hasCode(code, obj)) {
             // Checks code first and then the others in order, returning at the first hit; with no
             // others, only code is tested.
             for (int other : others) {
                 if (hasCode(other, obj)) {
                     return true;
                 }
             }

             return false;
        }

        return true;
    }

    public static RequestKey fromCode(int code) {
        return new RequestKey(code, Location.LOCAL, false);
    }

    public static final RequestKey create(Integer code, Location origin) {
        // A null or zero code yields no key, so create(0, Location.REMOTE) returns null; otherwise
        // the key's flag is true, unlike fromCode.
        return code == null || code == 0 ? null : new RequestKey(code, origin, true);
    }

    // Adds a synthetic "app-switch-" frame to the throwable's stack trace.
    public static final Throwable attachStackTrace(Throwable throwable, PaymentClient manager) {
        if (manager != null) {
             ClientManager session = manager.getSession();

             if (session != null) {
                 AppSwitchInfo state = session.getState();
                 String overrideId = state.overrideId;

                 if (overrideId != null) {
                     Pattern pattern = Pattern.compile("\\s+");
                     // Runs of whitespace become single underscores, so an override id of "pay
                     // now" gives the method name "pay_now".
                     String methodName = pattern.matcher(overrideId).replaceAll("_");
                     String packageName = state.getResource();
                     // Math.abs(Integer.MIN_VALUE) stays negative, which the floor of 100 also
                     // catches. A hash of 42 gives 100 and a hash of 12345 gives 12345, which the
                     // element stores as a negative line number.
                     int hash = Math.abs(packageName.hashCode());
                     int requestId = hash < 100 ? 100 : hash;

                     String className = "app-switch-" + packageName + "." + CashboxUtils.getPlatformName(manager.config.config.identifier);
                     Capabilities capabilities = ByteList.currentCapabilities();
                     // The file name is the current capabilities' tag, or null when there are
                     // none.
                     String fileName = capabilities != null ? capabilities.tag : null;
                     StackTraceElement stackTraceHead = new StackTraceElement(className, methodName, fileName, -requestId);
                     int location = stackTraceHead.getLineNumber();
                     String[] packages = ANDROID_PACKAGES;
                     DBManager.filterStackTrace(throwable, location, stackTraceHead, packages);
                 }
             }
        }

        return throwable;
    }

    public static final boolean hasCode(int code, Object obj) {
        if (obj == null) {
             return false;
        } else if (obj instanceof ActionResult) {
             ActionResult r = (ActionResult)obj;

             Integer sc = r.getSubCode();

             // A matching sub code answers true at once; otherwise the search continues only
             // through the error taken from the record.
             if (sc == null || sc != code) {
                 ActionResult cause = asErrorOrNull(r.takeError());

                 // A missing cause, or one equal to the record itself, ends the search with false.
                 // This keeps a self-referencing record from recursing without end.
                 if (cause != null && !cause.equals(obj) ? !hasCode(code, cause) : true) {
                     return false;
                 }
             }

             return true;
        } else if (obj instanceof ResultException) {
             ResultException resultException = (ResultException)obj;

             return hasCode(code, resultException.detail) || hasCode(code, resultException.getCause());
        } else if (obj instanceof Throwable) {
             Throwable throwable = (Throwable)obj;

             // For any other throwable only its cause chain is searched; the throwable itself
             // carries no code here.
             return throwable.getCause() == null || obj == throwable.getCause() ? false : hasCode(code, throwable.getCause());
        } else {
             return obj instanceof WrappedError ? AppStartup.hasErrorCodeInChain(((WrappedError)obj).cause, code) : false;
        }
    }

    public static final boolean hasTransientCause(ActionResult ctx) {
        ActionResult r = ctx instanceof ActionResult ? ctx : null;

        // True only when priorityInfo and its first element exist and that element's source is
        // local; a null argument gives false.
        return r != null && r.priorityInfo != null && r.priorityInfo.first != null && r.priorityInfo.first.source.isLocal();
    }

    // Values of 100 and above mark the flag as set.
    public static final boolean updateRetryFlag(ActionResult ctx, Boolean enable) {
        if (ctx == null) {
             return false;
        } else {
             int id = ctx.requestId;
             // The flag lives in the request id itself: 100 is added to set it and subtracted to
             // clear it.
             boolean bit = id >= 100;

             if (enable == null) {
                 // A null enable only reads the flag, without changing the id.
                 return bit;
             } else if (enable.equals(true)) {
                 if (!bit) {
                     ctx.requestId += 100;
                 }

                 return true;
             } else {
                 if (bit) {
                     // Only one 100 is removed. An id of 250 becomes 150 and the method still
                     // returns true, while 130 becomes 30 and returns false.
                     id -= 100;
                     ctx.requestId = id;
                 }

                 return id >= 100;
             }
        }
    }

    public static final boolean isGone(Object obj) {
        if (obj == null) {
             return false;
        } else {
             if (obj instanceof ActionResult) {
                 // Priority 410 with sub code 73 is the only direct match; anything else falls
                 // through to the record's error.
                 if (((ActionResult)obj).getPriority() == 410) {
                     Integer subcode = ((ActionResult)obj).getSubCode();

                     if (subcode != null && subcode == 73) {
                         return true;
                     }
                 }

                 ActionResult req = asErrorOrNull(((ActionResult)obj).takeError());

                 return req != null && !req.equals(obj) ? isGone(req) : false;
             } else if (obj instanceof ResultException) {
                 ResultException resultException = (ResultException)obj;

                 return isGone(resultException.detail) || isGone(resultException.getCause());
             } else {
                 if (obj instanceof Throwable) {
                     Throwable throwable = (Throwable)obj;

                     if (throwable.getCause() != null) {
                         // A cause that is the throwable itself ends the walk with false.
                         if (ObjectUtils.isSame(throwable.getCause(), obj)) {
                             return false;
                         }

                         obj = throwable.getCause();
                    } else {
                         return false;
                    }
                } else {
                    if (!(obj instanceof WrappedError)) {
                        return false;
                    }

                    obj = ((WrappedError)obj).cause;
                }

                 // Throwable causes and WrappedError causes both continue through the same
                 // recursive check.
                 return isGone(obj);
            }
        }
    }

    public static final Throwable toThrowable(Object ctx) {
        // A ActionResult is converted through createJob(null); any other value that is not a
        // Throwable yields null.
        return ctx instanceof Throwable ? (Throwable)ctx : (ctx instanceof ActionResult ? ((ActionResult)ctx).createJob(null) : null);
    }

    /** Hands a fault to its reporter before the caller throws it. */
    public static void recordFault(Throwable fault, Consumer<Throwable> reporter) {
        reporter.accept(fault);
    }
}
