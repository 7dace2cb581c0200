package app.dispatch;

import app.helper.CashboxUtils;
import app.info.AppDescriptor;
import app.info.Platform;
import app.receipt.layout.RouteSpec;
import base.SynchronizedLazy;

import java.util.ArrayList;

/**
 * Session of one PaymentClient: the client's request registry, the tracker of the app's foreground
 * state, the descriptor of the app sent to the payment service and lazily built helpers (the
 * activity resolver, the connector and the app-switch info of the host app).
 */
public final class ClientManager {

    public final PaymentClient client;

    public final TaskGroup registry;

    public final ForegroundTracker resolver;

    public final ForegroundTracker tracker;

    public final AppDescriptor appDescriptor;

    /** Yields the ActivityResolver of the client. */
    public final SynchronizedLazy lazyName;

    public final SynchronizedLazy connectorLazy;

    public final SynchronizedLazy infoLazy;

    public volatile boolean drained;

    public ClientManager(TaskGroup requester) {
        this.registry = requester;
        this.client = requester.owner;
        this.resolver = new ForegroundTracker(this.client);
        this.tracker = this.resolver;
        RouteSpec spec = this.client.config.config;
        this.appDescriptor = new AppDescriptor(spec.packageName, spec.appLabel, spec.flags, Platform.ANDROID,
                spec.mode, CashboxUtils.getPlatformName(spec.identifier));
        this.lazyName = new SynchronizedLazy(new ProviderFactory(this, 0), null);
        this.connectorLazy = new SynchronizedLazy(new ProviderFactory(this, 1), null);
        this.infoLazy = new SynchronizedLazy(new ProviderFactory(this, 2), null);
    }

    /** The app-switch info of the host app, built on first use. */
    public final AppSwitchInfo getDeviceInfo() {
        return (AppSwitchInfo) this.infoLazy.getValue();
    }

    public final AppSwitchInfo getState() {
        return getDeviceInfo();
    }

    /** True once the session was drained; the client is disposed then. */
    public final boolean isStale() {
        return this.drained;
    }

    /**
     * Stops the foreground tracker and disposes the client with the given close scope (see
     * PaymentClient.disposeClient); returns the requests that were still pending.
     */
    public final ArrayList drainClients(int scope) {
        this.drained = true;
        this.resolver.dispose();
        return this.client.disposeClient(scope);
    }
}
