/*
 * Holds a remote binder as a Gate and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyZ implements Gate {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
