/*
 * Holds one failure outcome: a pair of primary and secondary codes, an origin, a source name, a
 * message, an optional throwable and an optional target. It can turn itself into a
 * ResultException, or into strings and bundles built by writer trees for a sink. Both masked
 * constructors clear or replace single arguments bit by bit, then pass everything to the full
 * constructor. The full constructor builds a fallback message when the given one is blank and
 * creates three lazily computed strings. The first conversion to an exception attaches a stack
 * trace once through takeError and caches the result, so later calls return the same exception.
 */
package app.dispatch;

import android.os.PersistableBundle;

import app.ServiceDescriptor;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.Location;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.payment.ResultException;
import app.report.CommonHelper;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;
import logging.ExceptionLogger;
import support.types.ObjectUtils;
import text.TextUtils2;

import java.util.Objects;

public final class ActionResult implements Outcome {

    public final String tag;

    public ServiceDescriptor target;

    /**
     * Built at the end of the full constructor and read through a cast to LazyValue; toString
     * returns this value too.
     */
    public final Object lazyText;

    public Throwable throwable;

    /**
     * getPriority reads the primary key's priority, so the primary must be non-null; the secondary
     * may be null, and then getSubCode returns null.
     */
    public final ResultPair priorityInfo;

    public Integer code;

    public final Object lazyTitle;

    public Object value;

    public int requestId;

    public final String sourceName;

    /**
     * Set true by the full constructor and cleared by the first takeError call, so only that first
     * call attaches a stack trace.
     */
    public volatile boolean errorPending;

    /**
     * The second masked constructor makes this true unless mask bit 0x800 is set; the first masked
     * constructor always passes false.
     */
    public final boolean retryable;

    /**
     * Filled by createJob and handed back on every later call, whatever JobRequest that call
     * passes.
     */
    public ResultException cachedError;

    public final Object lazyDescription;

    public final Location origin;

    public final String message;

    public Long timestamp;

    public LocalizedName parentInfo;

    public ActionResult(String tag, ServiceDescriptor target, int primaryCode, Integer secondaryCode, int requestId,
                        Location origin, String message, Throwable throwable, int mask) {
        // Each tested bit replaces one argument: 1 clears tag, 2 clears target, 0x20 drops the
        // secondary code, 0x40 zeroes requestId, 0x80 forces origin LOCAL, 0x200 clears message
        // and 0x400 clears throwable. sourceName is always the system info text, timestamp and
        // code are null, retryable is false and parentInfo is null.
        this((mask & 1) != 0 ? null : tag,
                (mask & 2) != 0 ? null : target,
                null,
                null,
                ErrorUtils.fromCode(primaryCode),
                ErrorUtils.create((mask & 0x20) != 0 ? null : secondaryCode, Location.LOCAL),
                (mask & 0x40) != 0 ? 0 : requestId,
                (mask & 0x80) != 0 ? Location.LOCAL : origin,
                AppUtils.getSystemInfoText(),
                (mask & 0x200) != 0 ? null : message,
                (mask & 0x400) != 0 ? null : throwable,
                false,
                null);
    }

    public final boolean matchesTarget(Object callbackTarget) {
        // A ResultException is unwrapped to its detail and checked again, so a chain of wrapped
        // exceptions is followed until an equal result turns up or the object no longer matches;
        // null ends the search with false.
        if (callbackTarget != null) {
            if (callbackTarget.equals(this)) {
                return true;
            }
            if (!(callbackTarget instanceof ActionResult) && callbackTarget instanceof ResultException) {
                return matchesTarget(((ResultException) callbackTarget).detail);
            }
        }
        return false;
    }

    public final ResultException getJob() {
        return createJob(null);
    }

    public final ResultException createJob(JobRequest jobRequest) {
        // A request whose requestId differs from this result's target name gets a fresh, uncached
        // ResultException. Its detail is built with mask 2511; of the bits that constructor tests,
        // 1, 2, 0x40 and 0x80 are set, so tag and target are cleared, requestId becomes 0 and
        // origin becomes LOCAL, while the secondary code 1090, the message and the cause are kept.
        if (getName() != null && jobRequest != null && !ObjectUtils.equal(getName(), jobRequest.requestId)) {
            IllegalArgumentException cause = new IllegalArgumentException(jobRequest.requestId);
            ActionResult detail = new ActionResult(
                    null,
                    null,
                    320,
                    Integer.valueOf(1090),
                    0,
                    null,
                    cause.getMessage(),
                    cause,
                    2511
            );
            ResultException resultException = new ResultException(null, detail);
            ErrorUtils.attachStackTrace(resultException, ByteList.defaultContext);
            return resultException;
        }
        // Once cached, this exception comes back even when a later call passes a different
        // JobRequest whose id matches.
        ResultException resultException = this.cachedError;
        if (resultException != null) {
            return resultException;
        }
        Throwable error = takeError();
        // The pending throwable is reused only when it already wraps this very result; otherwise a
        // new exception for jobRequest is made and given its own stack trace.
        if (!(error instanceof ResultException) || ((ResultException) error).detail != this) {
            error = new ResultException(jobRequest, this);
            ErrorUtils.attachStackTrace(error, ByteList.defaultContext);
        }
        ResultException resultException2 = (ResultException) error;
        this.cachedError = resultException2;
        return resultException2;
    }

    public final Object getValueAs(Class cls) {
        // isInstance(null) is false, so a missing value and a value of another type both give
        // null.
        if (cls.isInstance(this.value)) {
            return this.value;
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal means the same object, or the same target, timestamp, primary priority, secondary
        // priority, origin (compared by reference) and sourceName; message, code, throwable and
        // requestId take no part.
        return (obj instanceof ActionResult)
                && obj == this
                ||
                ((obj instanceof ActionResult) && ObjectUtils.equal(this.target, ((ActionResult) obj).target) &&
                        ObjectUtils.equal(this.timestamp, ((ActionResult) obj).timestamp) &&
                        getPriority() == ((ActionResult) obj).getPriority() &&
                        ObjectUtils.equal(getSubCode(), ((ActionResult) obj).getSubCode()) && this.origin == ((ActionResult) obj).origin &&
                        ObjectUtils.equal(this.sourceName, ((ActionResult) obj).sourceName));
    }

    public final Integer getCode() {
        return this.code;
    }

    public final int getPriority() {
        return this.priorityInfo.first.priority;
    }

    public final Integer getSubCode() {
        RequestKey secondary = this.priorityInfo.second;
        if (secondary != null) {
            return secondary.priority;
        }
        return null;
    }

    @Override
    public final int hashCode() {
        // Uses the target's name where equals compares the target itself; every other part matches
        // a field that equals compares.
        return Objects.hash(new Object[]{this.timestamp, getName(), Integer.valueOf(getPriority()), getSubCode(), this.origin, this.sourceName});
    }

    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean detailed, Integer width, Integer depthOverride, String language) {
        // The unwrapped sink is matched against the pool constants in turn: pool4 gives lazyText,
        // pool2 gives lazyTitle or a full field tree, pool1 a CsvWriter tree sized by width, pool0
        // a PersistableBundle, and any other sink goes to invokeWithErrorCapture, the only path
        // that uses depthOverride and language.
        OutcomeSink resolved = CashboxUtils.unwrapType(sink);
        if (ObjectUtils.equal(resolved, DbUtility.pool4)) {
            // Detailed output for pool4 falls through, as pool3 always does, to the plain
            // "priorityInfo - message" string at the end.
            if (!detailed) {
                return (String) ((LazyValue) this.lazyText).getValue();
            }
        } else if (!ObjectUtils.equal(resolved, DbUtility.pool3)) {
            if (ObjectUtils.equal(resolved, DbUtility.pool2)) {
                if (detailed) {
                    FormatBuilder tree = new JsonWriter(null, 3, 1);
                    CommonHelper.addErrorFields(tree, this, true);
                    return (String) tree.build();
                }
                return (String) ((LazyValue) this.lazyTitle).getValue();
            } else if (ObjectUtils.equal(resolved, DbUtility.pool1)) {
                FormatBuilder tree = new CsvWriter(null, width, 13);
                CommonHelper.addErrorFields(tree, this, detailed);
                return (String) tree.build();

            } else if (ObjectUtils.equal(resolved, DbUtility.pool0)) {
                FormatBuilder tree = new JsonWriter(null, 3, 0);
                CommonHelper.addErrorFields(tree, this, detailed);
                return (PersistableBundle) tree.build();

            } else {
                return CashboxUtils.invokeWithErrorCapture(sink, this, detailed, width, depthOverride, (language));
            }
        }
        // Example: message "m" gives the string form of priorityInfo followed by " - m".
        return this.priorityInfo + " - " + this.message;
    }

    public final Throwable takeError() {
        // Only the first call after construction attaches a stack trace, using
        // ByteList.defaultContext; every call returns the current throwable, which may be null.
        if (this.errorPending) {
            this.errorPending = false;
            if (this.throwable != null) {
                ErrorUtils.attachStackTrace(this.throwable, ByteList.defaultContext);
            }
        }
        return this.throwable;
    }

    public final String getDebugInfo() {
        ActionResult cause;
        LocalizedName parentInfo;
        // Reads parentInfo from the original cause that AppStartup finds, not from this instance,
        // and gives null unless that cause is an ActionResult with parentInfo set.
        Outcome original = AppStartup.findOriginalCause(this);
        if (original instanceof ActionResult) {
            cause = (ActionResult) original;
        } else {
            cause = null;
        }
        if (cause != null) {
            parentInfo = cause.parentInfo;
        } else {
            parentInfo = null;
        }
        if (parentInfo != null) {
            return parentInfo.toString();
        }
        return null;
    }

    public final String getDescription() {
        return (String) ((LazyValue) this.lazyDescription).getValue();
    }

    public final String getMessage() {
        return this.message;
    }

    public final Throwable getCause() {
        return this.throwable;
    }

    public final Integer getReason() {
        return getSubCode();
    }

    public final String getDetails() {
        return this.message;
    }

    public final Integer getStatusCode() {
        return this.code;
    }

    public final Location getLocation() {
        return getOrigin();
    }

    public final Location getOrigin() {
        return this.origin;
    }

    public final Long getTime() {
        return this.timestamp;
    }

    public final String getName() {
        // With a null target the name is null, which also turns off the requestId check in
        // createJob.
        if (this.target != null) {
            return this.target.getName();
        }
        return null;
    }

    public final String getLabel() {
        return this.sourceName;
    }

    /**
     * Never returns normally; it throws whatever createJob(null) gives, cached or new.
     */
    public final Void throwJob() {
        throw createJob(null);
    }

    @Override
    public final String toString() {
        return (String) ((LazyValue) this.lazyText).getValue();
    }

    public ActionResult(String tag, ServiceDescriptor target, RequestKey primary, RequestKey secondary, int requestId,
                        Location origin, String sourceName, String message, Throwable throwable, LocalizedName parentInfo,
                        int mask) {
        // Bits 1, 2, 0x40 and 0x400 act as in the other masked constructor. Bit 0x100 replaces
        // sourceName with the system info text, bit 0x800 makes retryable false (otherwise it is
        // true) and bit 0x1000 clears parentInfo; origin and message pass unchanged, and timestamp
        // and code are null.
        this((mask & 1) != 0 ? null : tag, (mask & 2) != 0 ? null : target, null, null, primary, secondary,
                (mask & 0x40) != 0 ? 0 : requestId, origin,
                (mask & 0x100) != 0 ? AppUtils.getSystemInfoText() : sourceName, message,
                (mask & 0x400) != 0 ? null : throwable, (mask & 0x800) == 0,
                (mask & 0x1000) != 0 ? null : parentInfo);
    }

    public ActionResult(String tag, ServiceDescriptor target, Long timestamp, Integer code, RequestKey primary,
                        RequestKey secondary, int requestId, Location origin, String sourceName, String message,
                        Throwable throwable, boolean retryable, LocalizedName parentInfo) {

        this.tag = tag;

        this.requestId = requestId;

        this.origin = origin;

        this.sourceName = sourceName;

        this.retryable = retryable;

        this.priorityInfo = new ResultPair(primary, secondary);

        // A null or blank message is replaced by text built from origin and priorityInfo. A target
        // part is added through helper calls when target is non-null, and the tag is added when it
        // is non-null and differs from the target's name, ignoring case. A non-null code adds its
        // formatted text in parentheses.
        if (message == null || TextUtils2.isBlank(message)) {
            // the timestamp field is still unset at this point
            Long time = this.timestamp;
            String failure = origin + ":" + this.priorityInfo;
            // Since time is still null here, the ternary always picks the " " plus target form.
            if (target != null) {
                failure = aavax.xml.stream.a_2.h(failure, time == null ? " " + target : " " + target + ":" + time);
            }
            // A null target makes equalsIgnoreCase compare with null, which is false, so any
            // non-null tag is added.
            if (tag != null && !tag.equalsIgnoreCase(target != null ? target.getName() : null)) {
                failure = aavax.xml.stream.a_2.y(failure, " ", tag);
            }
            if (code != null) {
                message = ExceptionLogger.concat(failure, " (", ErrorMessages2.messages.format(code, true), ")");
            } else {
                message = failure;
            }
        }

        this.message = message;

        this.code = code;

        this.parentInfo = parentInfo;

        this.target = target;

        this.timestamp = timestamp;

        // Arms the one-time stack-trace attachment done by takeError.
        this.errorPending = true;

        this.throwable = throwable;

        LazyMode publication = LazyMode.PUBLICATION;

        // Each supplier gets this instance and a selector: 0 for the description, 1 for the title
        // and 2 for the text.
        this.lazyDescription = AppUtils.createLazyByMode(publication, new FailureMessageSupplier(this, 0));

        this.lazyText = AppUtils.createLazyByMode(publication, new FailureMessageSupplier(this, 2));

        this.lazyTitle = AppUtils.createLazyByMode(publication, new FailureMessageSupplier(this, 1));
    }
}
