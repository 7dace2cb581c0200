package app.dialogs;

import app.core.TypedHolder;
import app.files2.Message2;
import app.log.AppLogger;

/**
 * Stand-in for the remote support session (a screen-sharing service that is not part of this
 * build). It keeps the state the credits dialog reads and answers every start with an error sent
 * to the listener, so no session is ever opened.
 */
public final class RemoteSupport {
    private static final RemoteSupport INSTANCE = new RemoteSupport();

    // receives status messages; replaced by the newest dialog
    public Object listener;
    public boolean started;
    public String statusText = "";

    public static RemoteSupport getInstance() {
        return INSTANCE;
    }

    public void start(String password) {
        AppLogger.info("Remote support: no remote support service available");
        started = false;
        Message2 message = Message2.newError();
        message.setText("Remote support is not available");
        statusText = message.text;
        TypedHolder holder = (TypedHolder) listener;
        if (holder != null) {
            holder.onResult(message);
        }
    }
}
