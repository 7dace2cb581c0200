/*
 * A deferred factory whose call() builds one of five objects from a PaymentClient, chosen by kind:
 * 0 a ClientManager, 1 a RemoteRequestRouter, 2 a LoggerProvider, 3 a logger tagged "stat" with
 * priority 5. Any other value yields a TransactionHandler on the requester rescoped to
 * DispatchAction under "txn". Nothing is cached, so each call() repeats the construction.
 */
package app.dispatch;

import app.dispatch2.DispatchAction;
import app.bundle.RemoteRequestRouter;
import app.requests.BundleRequest;
import app.log2.DelegatingLogger;
import app.log2.LoggerProvider;
import app.options.TransactionHandler;
import support.collections.Provider;
import functions.Callable;
import support.types.BaseTask;

public final class LazyProvider extends BaseTask implements Callable {

    public final int kind;
    public final PaymentClient host;

    public LazyProvider(PaymentClient host, int kind) {
        super();
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object call() {

        switch (this.kind) {
            case 0: {
                return new ClientManager(this.host.requester);
            }
            case 1: {
                // The router gets the requester rescoped to BundleRequest under the name "cfg".
                return new RemoteRequestRouter(this.host.requester.withKey(BundleRequest.class, "cfg", null));
            }
            case 2: {
                return new LoggerProvider(this.host);
            }
            case 3: {
                PaymentClient client = this.host;
                DelegatingLogger logger = client.getLogger().tagged("stat");
                // Throws a NullPointerException when config is null, before any logger is
                // returned.
                client.config.getClass();
                return logger.withPriority(5);
            }
        }
        // Default branch for every kind outside 0 to 3; the Provider with code 8 wraps the
        // requester's owner.
        Class handler = DispatchAction.class;
        PaymentClient key = this.host.requester.owner;
        return new TransactionHandler(this.host.requester.withKey(handler, "txn", new Provider(8, key)));
    }
}
