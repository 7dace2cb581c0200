/*
 * Holds the fixed settings a payment client is built with, from route config and callbacks to
 * verbosity, validation, timeout and retry limit. The short constructors fill defaults and pass
 * everything on to the full constructor, which only stores the values.
 */
package app.payment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import app.dispatch.LooperHandler;
import app.receipt.layout.RouteSpec;

public final class ClientOptions implements HandlerProvider {
    public final Application application;
    public final RouteSpec config;
    public final ComponentName componentName;
    public final Handler handler;
    public final CustomerDisplayDevice serviceHandler;
    public final FailureHandler failureHandler;
    public final RequestHandler requestHandler;
    public final Verbosity retryLevel;
    public final ValidationLevel validationLevel;
    public final Boolean enabledFlag;
    public final long timeout;
    public final Long maxRetries;
    public final boolean sandboxEnabled;

    public ClientOptions(Context context, RouteSpec config) {
        // 32764 has bits 8 and 16 set, so 32764 & 8 and 32764 & 16 are non-zero and both optional
        // arguments become null.
        this(context, config, (LooperHandler) null, (CustomerDisplayDevice) null, 32764);
    }

    @Override
    public boolean isEnabled() {
        // Reports sandboxEnabled, not enabledFlag.
        return this.sandboxEnabled;
    }

    public String toString() {
        return "ClientOptions[" + this.config + "; " + this.validationLevel + "; " + this.retryLevel + "]";
    }

    @Override // app.payment.HandlerProvider
    public Handler getHandler() {
        return this.handler;
    }

    public ClientOptions(Context context, RouteSpec routeSpec, ComponentName componentName, Handler handler, CustomerDisplayDevice customerDisplayDevice, FailureHandler failureHandler, RequestHandler requestHandler, Verbosity verbosity, ValidationLevel validationLevel, Boolean bool, long j, Long l, boolean z) {
        this.config = routeSpec;
        this.componentName = componentName;
        this.handler = handler;
        this.serviceHandler = customerDisplayDevice;
        this.failureHandler = failureHandler;
        this.requestHandler = requestHandler;
        this.retryLevel = verbosity;
        this.validationLevel = validationLevel;
        this.enabledFlag = bool;
        this.timeout = j;
        this.maxRetries = l;
        this.sandboxEnabled = z;
        // Keeps the application context rather than the passed one; a context whose application
        // context is no Application fails this cast.
        this.application = (Application) context.getApplicationContext();
    }

    // bits of i mark arguments that fall back to null
    public ClientOptions(Context context, RouteSpec routeSpec, LooperHandler looperHandler, CustomerDisplayDevice customerDisplayDevice, int i) {
        // Defaults: no component, failure or request handler, MEDIUM verbosity, FULL validation,
        // enabled flag true, timeout 0, maxRetries null, sandbox on; only bits 8 and 16 of i are
        // read.
        this(context, routeSpec, null, (i & 8) != 0 ? null : looperHandler, (i & 16) != 0 ? null : customerDisplayDevice, null, null, Verbosity.MEDIUM, ValidationLevel.FULL, Boolean.TRUE, 0L, (Long) null, true);
    }
}
