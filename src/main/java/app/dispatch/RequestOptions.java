package app.dispatch;

import android.content.ComponentName;
import android.os.PersistableBundle;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.ServiceDescriptor;
import functions.Callable;
import app.payment.ValidationLevel;

/**
 * The options of a request to the payment service: how long to wait (delay, timeout), whether it
 * is enabled, may skip the memory cache or must not be retried, how strictly it is validated, its
 * locale, the component that serves it and its extras. The kinds of request add their own options
 * and describe themselves; copyInto hands the options on to another instance of the same kind.
 */
public abstract class RequestOptions {

    public final ServiceDescriptor owner;

    public Long delay;
    public Long timeout;
    public Boolean enabled;
    public Boolean skipMemory;
    public Boolean noRetry;
    public ValidationLevel transformation;
    public Locale locale;
    public ComponentName component;
    /** The intent action with which the component is bound. */
    public String action;
    public final Map<String, Object> extras = new LinkedHashMap<>();
    /** The size level of the request's description; it only grows (see withSizeLevel). */
    public int sizeLevel;

    protected RequestOptions(ServiceDescriptor owner) {
        this.owner = owner;
    }

    public final synchronized ValidationLevel getTransformation() {
        return transformation;
    }

    public final synchronized Boolean getSkipMemory() {
        return skipMemory;
    }

    public final synchronized Long getTimeout() {
        return timeout;
    }

    public final synchronized Locale getLocale() {
        return locale;
    }

    public final synchronized ComponentName getComponent() {
        return component;
    }

    public final synchronized String getAction() {
        return action;
    }

    /** The request's own flag, which the kinds of request define. */
    public abstract Boolean getFlag();

    /** These options as a bundle, in full. */
    public final PersistableBundle toBundle() {
        return toPersistableBundle(false);
    }

    public final synchronized Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Applies a copied value through setter when it differs from the current one. Kind 0 takes
     * any value, null included; kind 1 (a flag) only a value that is set.
     */
    public final synchronized void checkLocked(int kind, Object newValue, Object currentValue, Callable setter) {
        if (kind == 1 && newValue == null) {
            return;
        }
        if (!Objects.equals(newValue, currentValue)) {
            setter.call();
        }
    }

    /** Copies these options into target, which must be of the same kind, and returns target. */
    public RequestOptions copyInto(RequestOptions target) {
        Long delayValue;
        Long timeoutValue;
        Boolean enabledValue;
        Boolean skipMemoryValue;
        synchronized (this) {
            delayValue = this.delay;
            timeoutValue = this.timeout;
            enabledValue = this.enabled;
            skipMemoryValue = this.skipMemory;
        }
        target.checkLocked(0, delayValue, target.delay, new ValueSetter(target, delayValue, 0));
        target.checkLocked(0, timeoutValue, target.timeout, new ValueSetter(target, timeoutValue, 1));
        target.checkLocked(1, enabledValue, target.enabled, new FlagSetter(target, enabledValue, 0));
        target.checkLocked(1, skipMemoryValue, target.skipMemory, new FlagSetter(target, skipMemoryValue, 1));
        synchronized (this) {
            synchronized (target) {
                if (this.noRetry != null) {
                    target.noRetry = this.noRetry;
                }
                if (this.transformation != null) {
                    target.transformation = this.transformation;
                }
                if (this.locale != null) {
                    target.locale = this.locale;
                }
                if (this.component != null) {
                    target.component = this.component;
                }
                if (this.action != null) {
                    target.action = this.action;
                }
                target.extras.putAll(this.extras);
            }
        }
        return target;
    }

    /** Raises the size level to at least level; with copy on a copy of these options. */
    public abstract RequestOptions withSizeLevel(int level, boolean copy);

    public abstract String formatWithInt(Integer number, boolean compact);

    public abstract FormatBuilder writeTo(FormatBuilder w, boolean compact, Integer number);

    public abstract PersistableBundle toPersistableBundle(boolean compact);

    public abstract String toDisplayString();

    public abstract String toStringValue(boolean compact);

    public abstract String toDebugString(boolean compact);

    @Override
    public String toString() {
        return toDisplayString();
    }
}
