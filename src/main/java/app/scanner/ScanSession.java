/*
 * Stand-in for a camera scan session: the camera source and its decode worker are not rebuilt;
 * the session only holds what its result listener uses: the worker to pause, the gate that holds
 * decoding, the handler of the thread that gets the results, and the callback results go to.
 */
package app.scanner;

import android.os.Handler;

import app.concurrent.Gate;
import barcode.ScanCallback;

public final class ScanSession {
    public final Source source;
    public final Gate pauseGate;
    public final Handler handler;
    public final ScanCallback callback;

    public ScanSession(Handler handler, ScanCallback callback) {
        this.source = new Source();
        this.pauseGate = new Gate();
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * The camera source whose decode worker delivers the results.
     */
    public static final class Source {
        public final Worker worker = new Worker();
    }

    /**
     * Decodes camera frames until it is paused.
     */
    public static final class Worker {
        public volatile boolean paused;

        public void pause() {
            this.paused = true;
        }
    }
}
