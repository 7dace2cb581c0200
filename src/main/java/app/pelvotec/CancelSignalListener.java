/*
 * Bridges dialog cancellation to a CancellationSignal: when the dialog is cancelled, the held
 * signal is cancelled, so work watching it can stop.
 */
package app.pelvotec;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class CancelSignalListener implements DialogInterface.OnCancelListener {
    public final CancellationSignal signal;

    public CancelSignalListener(
            final CancellationSignal signal
    ) {
        this.signal = signal;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        signal.cancel();
    }
};
