package app;

import android.os.Messenger;
import app.connection.ReplyCallback;
import kotlin.Unit;
import control.AppController;
import functions.Callable;
import messages.Request;
import support.types.BaseTask;

@SuppressWarnings({"ALL", "LineLength"})
public final class ConnectionAttempt extends BaseTask implements Callable {

    public final VersionBound bound;

    public final ReplyCallback callback;

    public final long sequence;

    public final Messenger messenger;

    public final AppController controller;

    public final Request request;

    public ConnectionAttempt(final AppController controller, final Messenger messenger,
                             final VersionBound bound, final ReplyCallback callback, final Request request, final long sequence) {
        this.controller = controller;
        this.messenger = messenger;
        this.bound = bound;
        this.callback = callback;
        this.request = request;
        this.sequence = sequence;
    }

    @Override
    public final Object call() {
        Messenger updatedMessenger = messenger;
        VersionBound maxRevision = bound;
        AppController requestController = controller;

        boolean success = requestController.register(updatedMessenger, maxRevision).isAccepted();
        if (success) {
            var client = (MessengerConnection) requestController.owner;
            var request = this.request;
            String code = request.protocol + "" + sequence;
            RequestFailedException failure = new RequestFailedException(request, code, null, false, 4);
            callback.onError(client, null, failure);
        }
        return Unit.INSTANCE;
    }
}
