package app.tasks;

import app.misc.TaggedAdapter;
import app.scanner.ScanSession;
import barcode.ScanResult;

/**
 * Hands a scan result on from the decode thread to the thread of the session's handler. Kind 5 is
 * a result of the scan session held by the adapter, which goes to the session's callback.
 */
public final class RelayRunnable implements Runnable {
    public final TaggedAdapter adapter;
    public final ScanResult result;
    public final int kind;

    public RelayRunnable(TaggedAdapter adapter, ScanResult result, int kind) {
        this.adapter = adapter;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                ScanSession session = (ScanSession) adapter.target;
                session.callback.onBarcodeDecoded(result);
                return;
            default:
                return;
        }
    }
}
