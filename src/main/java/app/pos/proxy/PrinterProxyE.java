/*
 * Holds a remote binder as a BillAcceptor and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyE implements BillAcceptor {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
