/*
 * Holds a remote binder as a ToneIndicator and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyU implements ToneIndicator {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
