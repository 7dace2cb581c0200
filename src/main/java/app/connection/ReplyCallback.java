/*
 * Adapts a messenger reply callback in one of two ways, chosen by the constructor and stored in
 * kind. Kind 0 updates a ClientConnection's idle state, lets ClientConnection.handleFailure decide
 * which error to pass on, and forwards to the delegate. Kind 1 uses an AtomicBoolean so the
 * delegate runs at most once, however often handle is called.
 */
package app.connection;

import app.MessengerConnection;
import app.PersistableState;
import app.dispatch.Capabilities;
import callbacks.Envelope;
import base.LifecycleState;
import support.types.BaseTask;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ReplyCallback extends BaseTask implements Envelope {

    public final int kind;
    public final Object target;
    public final BaseTask delegate;

    public ReplyCallback(ClientConnection connection, Envelope delegate) {
        this.kind = 0;
        this.target = connection;
        // Both constructors cast the delegate to BaseTask, and handle casts it back to Envelope.
        // The delegate must therefore be both, or construction fails with ClassCastException.
        this.delegate = (BaseTask) delegate;
    }

    public ReplyCallback(AtomicBoolean flag, Envelope delegate) {
        this.kind = 1;
        this.target = flag;
        this.delegate = (BaseTask) delegate;
    }

    @Override
    public Object handle(Object first, Object second, Object third) {
        switch (kind) {
            case 0: {
                MessengerConnection connection = (MessengerConnection) first;
                PersistableState request = (PersistableState) second;
                Exception error = (Exception) third;
                ClientConnection target = (ClientConnection) this.target;
                // The idle state is updated before the failure check, even when an error came in.
                target.updateIdleState(request);
                try {
                    Exception failure = ClientConnection.handleFailure(target, "reply", request, error);
                    ((Envelope) delegate).handle(connection, request, failure);
                    return LifecycleState.INSTANCE;
                } catch (Exception ex) {
                    connection.handleFailure(ex, false);
                    return LifecycleState.INSTANCE;
                }
            }
            default: {
                Capabilities dispatchToken = (Capabilities) third;
                AtomicBoolean flag = (AtomicBoolean) this.target;
                // Only the first invocation is forwarded
                if (flag.compareAndSet(false, true)) {
                    ((Envelope) delegate).handle(first, second, dispatchToken);
                }
                return LifecycleState.INSTANCE;
            }
        }
    }

    // Callers hand a reply, an error or a send failure on under these names; all are handle.
    public final Object reply(Object first, Object second, Object third) {
        return handle(first, second, third);
    }

    public final Object onError(Object first, Object second, Object third) {
        return handle(first, second, third);
    }

    public final Object onFailure(Object first, Object second, Object third) {
        return handle(first, second, third);
    }
}
