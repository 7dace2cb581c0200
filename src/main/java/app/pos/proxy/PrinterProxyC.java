/*
 * Holds a remote binder as an ItemDispenser and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyC implements ItemDispenser {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
