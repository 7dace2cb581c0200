package fontload;

import android.os.Handler;

/**
 * Runs the font callbacks on the handler's thread.
 */
public final class CallbackHandler {
    public final Handler handler;

    public CallbackHandler(Handler handler) {
        this.handler = handler;
    }

    public void execute(Runnable command) {
        handler.post(command);
    }
}
